/*
 * Turns drawing commands into framebuffer-update rectangles for one client, choosing among the
 * encodings that client has advertised. Every rectangle starts with x, y, width and height as
 * shorts and an int encoding code, followed by an encoding-specific payload. Each encode path
 * returns how many rectangles it wrote, and 0 when it wrote none. The setters must run first:
 * setSupportedEncodings fixes what supports() accepts and whether the client is initialized,
 * setPixelFormat supplies the pixel byte layout for rect and cursor output, and setClient and
 * setScreenImage supply the images for JPEG tiles and the full-screen PNG.
 */
package com.zentario.desktop.protocol;

import com.zentario.desktop.command.CopyCommand;
import com.zentario.desktop.command.CursorCommand2;
import com.zentario.desktop.command.RectCommand;
import com.zentario.desktop.command.SizeCommand;
import com.zentario.desktop.command.VncCommand;
import com.zentario.desktop.io.DataReader;
import com.zentario.desktop.io.ExpandableByteBuffer;
import com.zentario.desktop.protocol.model.encoder.EncoderSpi;
import com.zentario.desktop.protocol.model.encoder.PixelFormat;
import com.zentario.desktop.util.ImageCodec;
import com.zentario.desktop.api.client.Client;
import com.zentario.desktop.api.cmd.Command;
import com.zentario.desktop.api.constant.CommandType;

import io.netty.buffer.ByteBuf;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.stream.IntStream;
import java.util.zip.Deflater;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

public class CommandEncoder implements EncoderSpi {
	
	private static final int TILE_WIDTH = 512;
	
	private static final int TILE_HEIGHT = 64;
	/**
	 * The client must list this code for initialized to become true; it is also the encoding
	 * written for the full-screen PNG rectangle.
	 */
	private static final int SIGNATURE = -60910;
	
	private boolean initialized = false;
	private int[] regions = null;
	private int[] supportedEncodings = new int[0];
	
	/**
	 * First preferred encoding found by findSupportedEncoding; -1 means none has been cached yet.
	 */
	private int cachedEncoding = -1;
	private boolean dirty = false;
	
	private PixelFormat pixelFormat;
	
	private static int[] preferredEncodings = { 7 };
	
	private Client client;
	
	private Deflater deflater = null;
	private int width = 0, height = 0;
	
	private BufferedImage screenImage = null;
	
	@Override
	public int encode(Command cmd, ByteBuf out) throws IOException {
		try {
			// Rect and copy commands whose encoding the client lacks fall out of the switch and
			// are drawn from the screenshot as JPEG tiles below.
			switch (cmd.getType()) {
			case SIZE_CMD:
				return encodeSize((SizeCommand)cmd, out);
			case CURSOR_CMD: 
				return encodeCursor((CursorCommand2)cmd, out);
			case RECT_CMD: // 2
			    if (supports(2))
	                return encodeRect((RectCommand)cmd, out);
			    else 
			        break;
			case COPY_CMD: // 1 
	            if (supports(1))
	                return encodeCopy((CopyCommand)cmd, out);
	            else
	                break;
			case WATER_MARK_MARK:
				return encodeScreenPng(out);
			default:
				break;
			}
			
			if (! cmd.isDrawable()) 
				return 0;
			
			// encoding 9: VNC tokens
			if (cmd.getType() == CommandType.VNC_CMD) {
                DataReader bss = cmd.getByteDataInputStream();
                // Peeks at the encoding byte after the 12 position bytes. The reader stays at that
                // point for encodeVnc, which reads the length next.
                bss.skipBytes(4 + 4 + 4); // position
                
                if (bss.readByte() == 9) {
                    return encodeVnc((VncCommand)cmd, bss, out);
                }
			}
			
			// Without a client there is no screenshot to cut tiles from.
			if (client == null) 
				return 0;
			
			// encoding 7: jpeg tiles
	        Rectangle rect = cmd.getBounds();
	        int x = rect.x;
	        int y = rect.y;
	        int width = rect.width;
	        int height = rect.height;
	        
	        // getSubimage shares pixels with the screenshot and throws if the bounds reach outside
	        // it.
	        BufferedImage screenImage = client.loadScreenShot();
	        BufferedImage subimage = screenImage.getSubimage(x,y, width, height);
			return encodeJpegTiles(subimage, x, y, width, height, out);
		} finally {
	        // The shared watermark instance is never released. Every other command drops one
	        // reference after encoding, even when an exception is thrown.
	        if( cmd != WaterMarkCommand.INSTANCE )
	            cmd.removeReferenceAndTryFree();
		}
	}

	/**
	 * Writes the whole screen image as a single PNG rectangle.
	 */
    private int encodeScreenPng(ByteBuf out) throws IOException
    { 
        // Returns 0 until a screen image is set and the client has listed SIGNATURE.
        if (screenImage == null || !initialized) {
            return 0;
        }

        // write command header
        out.writeShort(0);
        out.writeShort(0);
        out.writeShort(screenImage.getWidth());
        out.writeShort(screenImage.getHeight());
        out.writeInt(SIGNATURE);

        boolean usePNG = true;
        ExpandableByteBuffer buf = new ExpandableByteBuffer();
        try {
            // write use png
            out.writeByte(usePNG ? 1 : 0);
            
            // write image data with size
            ImageIO.write(screenImage, usePNG ? "PNG" : "BMP", buf);

            // The image is buffered first because its byte length must be written before the data.
            out.writeInt(buf.size());
            out.writeBytes(buf.getBuffer(), 0, buf.size());
        } finally {
            buf.release();
        }

        return 1;
    }

	/**
	 * Encoding 9: copies the VNC token data of the command.
	 */
	private int encodeVnc(VncCommand vncCommand, DataReader inputStream,
			ByteBuf out) throws IOException {

        Rectangle rect = vncCommand.getBounds();
        
        out.writeShort(rect.x);
        out.writeShort(rect.y);
        out.writeShort(rect.width);
        out.writeShort(rect.height);
        
        // The token data is framed with code 7 and the 0x90 marker byte, the same framing
        // encodeJpegTiles writes for JPEG tiles.
        out.writeInt(7);
        out.writeByte((byte)0x90);
        
        // read array length
        int dataSize = inputStream.readInt();
        
        // write data in varint
        writeVarInt(out, dataSize);

        // Offset 17 counts the 12 position bytes, the encoding byte and the 4-byte length the
        // reader has consumed, so the copy starts at the token data.
        out.writeBytes(vncCommand.getDataBuffer(), 4+4+4+4+1, dataSize);
        
        return 1;
	}

	private int encodeJpegTiles(BufferedImage image, int x, int y,
			int width, int height, ByteBuf buf) throws IOException {
		// preferredEncodings holds only 7, so this is 7 when the client lists it and -1 otherwise.
		int encoding = findSupportedEncoding(preferredEncodings);
		
		if (encoding == -1 || 7 != encoding) {
			return 0;
		}

		int rc = 0;
	
		// Cuts the area into 512x64 tiles row by row, trimming the last column and row. For
		// example, 1000x100 yields tiles of 512x64, 488x64, 512x36 and 488x36, four rectangles in
		// all.
		for (int posY = 0; posY < height; posY += TILE_HEIGHT) {
			for (int posX = 0; posX < width; posX += TILE_WIDTH) {
				int w = TILE_WIDTH;
				int h = TILE_HEIGHT;
				
				if ((posX + w) > width) {
					w = width - posX;
				}
                
				if ((posY + h) > height) {
					h = height - posY;
				}
                
				BufferedImage tile = image.getSubimage(posX, posY, w, h);
                
                // Tile headers carry screen coordinates, so the area's origin is added to the tile
                // offset.
                buf.writeShort(x + posX);
                buf.writeShort(y + posY);
                buf.writeShort(w);
                buf.writeShort(h);
                buf.writeInt(encoding);
                
                ExpandableByteBuffer jpegData = new ExpandableByteBuffer();
                try {
                    if (7 == encoding) {
						buf.writeByte((byte)0x90);
	                    ImageCodec.writeImage(tile, "jpeg", 1f, jpegData);
	                    
		    			int dataSize = jpegData.size();
		    			// The length prefix takes one to three bytes through writeVarInt.
		    			writeVarInt(buf, dataSize);
		    			
		    			buf.writeBytes(jpegData.getBuffer(), 0, dataSize);
	                }
                } finally {
                	jpegData.release();
                }
                
                rc += 1;
			}
		}
		
		return rc;
	}

	/**
	 * Scratch pixel reused by every encodeRect call. Entries that no shift points at keep their
	 * earlier contents, which start as zero.
	 */
	private byte[] pixelBuf = new byte[4];
	
	private int encodeRect(RectCommand cmd, ByteBuf buf) throws IOException {
		
		Rectangle rect = cmd.getBounds();
		int x = rect.x;
		int y = rect.y;
		int width = rect.width;
		int height = rect.height;
		
		buf.writeShort(x);
		buf.writeShort(y);
		buf.writeShort(width);
		buf.writeShort(height);
		buf.writeInt(2);
		buf.writeInt(0);
		
        int bpp = pixelFormat.getBitsPerPixel() / 8;
                    
        int c = cmd.getColor();
        int r = (c >> 16) & 0xff;
        int g = (c >> 8) & 0xff;
        int b = (c >> 0) & 0xff;
        
        // One byte per pixel packs 3-3-2 bits. For example, 0xFF8040 gives (7<<5) + (4<<2) + 1 =
        // 241.
        if (bpp == 1) {
            c = ((r / 32) << 5) + ((g / 32) << 2) + (b / 64);
            buf.writeByte((byte)c);
        }
        else {
            // Wider formats place each channel at the byte index given by its shift, so a red
            // shift of 16 puts red in byte 2 of the four written.
            pixelBuf[pixelFormat.getRedShift() / 8] = (byte)r;
            pixelBuf[pixelFormat.getGreenShift() / 8] = (byte)g;
            pixelBuf[pixelFormat.getBlueShift() / 8] = (byte)b;
            buf.writeBytes(pixelBuf);
        }
		
		return 1;
	}

	private int encodeCopy(CopyCommand cmd, ByteBuf buf) throws IOException {
		Rectangle rect = cmd.getBounds();
		
		buf.writeShort(rect.x);
		buf.writeShort(rect.y);
		buf.writeShort(rect.width);
		buf.writeShort(rect.height);
		buf.writeInt(1);
		
		// No source size is written, only the source origin.
		final Rectangle oldRect = cmd.getSourceBounds();
		buf.writeShort(oldRect.x);
		buf.writeShort(oldRect.y);
		
		return 1;
	}

	private int encodeCursor(CursorCommand2 cursorCommand, ByteBuf buf) throws IOException {
    	DataReader inputStream = cursorCommand.getByteDataInputStream();
    	// Skips 3 leading bytes before the cursor position and the image length.
    	inputStream.skipBytes(3);

        // cursor position
    	int x = inputStream.readUnsignedShort();
    	int y = inputStream.readUnsignedShort();
        
        // read image buffer length
        int  imageBufferLen = inputStream.readInt();
        
        // A zero length sends a -232 rectangle of size 0x0. The image bytes are read only when
        // -239 is supported.
        if (imageBufferLen == 0) {
            if (supports(-232)) {
                buf.writeShort(x);
                buf.writeShort(y);
                buf.writeShort(0); // width
                buf.writeShort(0); // height
                buf.writeInt(-232);
                
                return 1;
            }
        }
        else {
            if (supports(-239)) {
                byte[] bytes = new byte[imageBufferLen];
                inputStream.readFully(bytes);
                
                // get image reader
                Iterator<ImageReader> iter = ImageIO.getImageReadersByMIMEType("image/png");
                // If ImageIO has no PNG reader, nothing is written and 0 is returned.
                if (iter.hasNext()) {
                    ImageReader reader = iter.next();
                    BufferedImage cursorImage;
                    try (ImageInputStream iis = ImageIO.createImageInputStream(new ByteArrayInputStream(bytes))) {
                        // set input
                        reader.setInput(iis);
                        // create image
                        cursorImage = reader.read(0);
                    } finally {
                        reader.dispose();
                    }
                    
                    int w = cursorImage.getWidth();
                    int h = cursorImage.getHeight();
                    int bytesPP = pixelFormat.getBitsPerPixel() / 8;

                    // mask row length in bytes, one bit per pixel
                    int alignedWidth = (w + 7) / 8;

                    buf.writeShort(x);
                    buf.writeShort(y);
                    buf.writeShort(w);
                    buf.writeShort(h);
                    buf.writeInt(-239);
                    
                    // set pixel data
                    byte[] data = new byte[w * h * (bytesPP == 1 ? 1 : 4)];
                    // set transparency data
                    byte[] dataMask = new byte[alignedWidth * h];
                    for (int yy1 = 0; yy1 < h; yy1++) {
                        for (int xx = 0; xx < w; xx++) {
                            int rgba = cursorImage.getRGB(xx, yy1);
                            int p = ((yy1 * w) + xx);
                            int r = (rgba >> 16) & 0xff;
                            int g = (rgba >> 8) & 0xff;
                            int b = (rgba >> 0) & 0xff;
                            
                            if (bytesPP == 1) {
                                data[p] = (byte)(((r / 32) << 5) + ((g / 32) << 2) + (b / 64));
                            }
                            else {
                                
                                data[4 * p + (pixelFormat.getRedShift() / 8)] = (byte)r;
                                data[4 * p + (pixelFormat.getGreenShift() / 8)] = (byte)g;
                                data[4 * p + (pixelFormat.getBlueShift() / 8)] = (byte)b;
                            }
                            
                            // Mask bits go most significant first, so pixel 9 of a row maps to bit
                            // 0x40 of byte 1. A zero alpha byte clears the bit; any other alpha
                            // sets it.
                            if ((rgba & 0xff000000) == 0) // transparent
                                dataMask[(yy1 * alignedWidth) + (xx / 8)] &= ~(1 << (7 - (xx % 8)) & 0xff);
                            else // not transparent
                                dataMask[(yy1 * alignedWidth) + (xx / 8)] |= 1 << (7 - (xx % 8)) & 0xff;
                        } 
                    }
                    
                    // write data buffer
                    buf.writeBytes(data);
                    // write transparency mask
                    buf.writeBytes(dataMask);
                    
                    return 1;
                }
            }
        }

        return 0;
	}

	private int encodeSize(SizeCommand cmd, ByteBuf buf) {
		
		// The size is stored even when the client cannot receive the -223 rectangle.
		this.width = cmd.getWidth();
		this.height = cmd.getHeight();
		
        if (supports(-223)) {
        	
            buf.writeShort(0);
            buf.writeShort(0);
            buf.writeShort(width);
            buf.writeShort(height);
            buf.writeInt(-223);

            return 1;
        }
		
		return 0;
	}

	public void setSupportedEncodings(int[] encodings) {
		this.supportedEncodings = encodings;
		// Each call recomputes initialized from whether the new list holds SIGNATURE.
		this.initialized = supports(SIGNATURE);
	}

	public void setRegions(int[] regions) {
		this.regions = regions;
		if (regions == null || regions.length <= 0) {
			this.dirty = false;
		} else {
			// dirty when any region code is not a supported encoding
			this.dirty = IntStream.of(regions).parallel().filter(r -> {
				boolean match = false;
				for (int code : supportedEncodings) {
					if (code == r) {
						match = true;
						break;
					}
				}
				return !match;
			}).findAny().isPresent();
			
		}
	}
	
	public boolean isDirty() {
		return dirty;
	}
	
	public void setClient(Client client) {
		this.client = client;
	}
	
	/**
	 * Sets the pixel format and takes the screen size from it.
	 */
	public void setPixelFormat(PixelFormat pixelFormat) {
	    // These override any size set earlier by encodeSize, and a later encodeSize overrides them
	    // in turn.
	    this.width = pixelFormat.getWidth();
	    this.height = pixelFormat.getHeight();
		this.pixelFormat = pixelFormat;
	}
	
	private int findSupportedEncoding(int[] preferred) {
		// Once a match is cached, it is returned without looking at the arguments or the current
		// encodings.
		if (cachedEncoding != -1)
			return cachedEncoding;
		
		// The client's order decides: the first supported code that also appears in preferred is
		// taken.
		for (int i : supportedEncodings) {
			for (int p : preferred) {
				if (i == p) {
					cachedEncoding = i;
					return cachedEncoding;
				}
			}
		}
		return -1;
	}
	
	private boolean supports(int encoding) {
		for (int i : supportedEncodings) {
			if (i== encoding) 
				return true;
		}
	    return false;
	}
	
	private Boolean alphaSupported = null;
	@Override
	public boolean supportsAlpha() {
	    // Computed on the first call and kept, so later changes to the encodings do not alter it.
	    if (alphaSupported == null) {
	        alphaSupported = supports(-224);
	    }
	    
	    return alphaSupported;
	}

    private void writeVarInt(ByteBuf chunk, int inputLen) throws IOException {
        // Seven bits per byte, low bits first, with the 0x80 bit meaning more bytes follow; 300
        // writes 0xAC then 0x02. Values up to 16383 fit in two bytes, and larger ones put bits 14
        // to 21 in a third byte.
        int i = inputLen & 0x7f;
        if (inputLen <= 127) {
            chunk.writeByte(i);
        } else {
            chunk.writeByte(0x80 | i);
            i = (inputLen >> 7) & 0x7f;
            if (inputLen <= 16383) { // 0x3fff
                chunk.writeByte(i);
            } else {
                chunk.writeByte(0x80 | i);
                chunk.writeByte((inputLen >> 14) & 0xff);
            }
        }
    }
    
    public void setScreenImage(BufferedImage screenImage) {
        this.screenImage = screenImage;
    }
    
    public boolean hasScreenImage()
    {
        return screenImage != null;
    }

    @Override
    public void reset() {
    }

    public boolean isReady() {
        // Ready when no screen image is held; once one is held, ready only after the client has
        // listed SIGNATURE.
        if( screenImage != null ) {
            return initialized;
        }
        
        return true;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
       return this.height;
    }

}
