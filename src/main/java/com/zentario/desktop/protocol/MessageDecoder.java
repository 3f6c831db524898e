/*
 * Decodes client-to-server messages from a Netty byte stream. The first call consumes a single
 * version byte as a hello. Every later call reads a one-byte type and passes the rest to that
 * type's reader, which first checks that its fixed-size body is fully buffered. If it is not, the
 * reader index is rewound to before the type byte and nothing is emitted, so the whole message is
 * parsed again once more data arrives. Any decoding exception is logged and closes the channel.
 */
package com.zentario.desktop.protocol;

import com.zentario.desktop.protocol.model.message.ConfigMessage;
import com.zentario.desktop.protocol.model.message.FlagMessage;
import com.zentario.desktop.protocol.model.message.HelloMessage;
import com.zentario.desktop.protocol.model.message.IntArrayMessage;
import com.zentario.desktop.protocol.model.message.SizeMessage;
import com.zentario.desktop.protocol.model.message.TextMessage;
import com.zentario.desktop.protocol.model.message.ViewportMessage;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageDecoder;
import io.netty.util.CharsetUtil;
import io.netty.util.ReferenceCountUtil;

import java.io.IOException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MessageDecoder extends ByteToMessageDecoder {
		
    private static final Logger logger = LoggerFactory.getLogger(MessageDecoder.class);
    
    /**
     * Instance state: only the first decode call on this decoder reads the hello.
     */
    private boolean headerRead = false;
    
    protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out)
			throws Exception {

    	try {
    		Object m = decodeMessage(ctx, in);
    		if (m != null) 
    			out.add(m);
    	} catch (Exception e) {
    		logger.error("failed to decode client message", e);
			ctx.channel().close();
    	}
	}

	private Object decodeMessage(ChannelHandlerContext ctx, ByteBuf in) throws IOException {

		if (!headerRead) {
			headerRead = true;
			
			short version = in.readUnsignedByte();
			HelloMessage hello = new HelloMessage();
			hello.setVersion(version);
			return hello;
		}
		
        // The retain is balanced by the release in finally, leaving the buffer's reference count
        // unchanged on every return path.
        ReferenceCountUtil.retain(in);
        
        try {
			// The mark is set before the type byte so hasReadable can rewind the whole message.
			in.markReaderIndex();
			
			short messageType = in.readUnsignedByte();
			switch(messageType) {
			case 0:
				return readConfig(in);

			case 2:
				return readIntArray(in);

			case 3:
				return readViewport(in);

			case 4:
				return readFlag(in);

			case 5:
				return readSize(in);

			case 6:
				return readString(in);

			default: throw new IOException("Unsupported messageType=" + messageType);
	
			}
        } finally {
        	ReferenceCountUtil.release(in);
        }
	}
	
	private Object readIntArray(ByteBuf in) {
		// Body: 1 skipped byte and a 2-byte count, then count ints; a count of 3 needs 12 more
		// bytes.
		boolean check = hasReadable(in, 3);
		if (check) return null;
		in.skipBytes(1);
		
		int arrayLen = in.readUnsignedShort();
		
		check = hasReadable(in, arrayLen * 4);
		if (check) return null;
		
		int[] ints = new int[arrayLen];
		for (int i = 0; i < arrayLen; i++)
			ints[i] = in.readInt();
		
		IntArrayMessage m = new IntArrayMessage();
		m.setValues(ints);
		return m;
	}

	private Object readConfig(ByteBuf in) {

		// 19 bytes: 3 padding bytes, bits per pixel, depth, two flags, three 2-byte maxima, three
		// shifts and 3 more padding bytes.
		boolean check = hasReadable(in, 19);
		if (check) return null;
		
		ConfigMessage c = new ConfigMessage();
		
		in.skipBytes(3);
		c.setBitsPerPixel(in.readUnsignedByte());
		c.setDepth(in.readUnsignedByte());
		c.setBigEndian(in.readBoolean());
		c.setTrueColor(in.readBoolean());
		
		c.setRedMax(in.readUnsignedShort());
		c.setGreenMax(in.readUnsignedShort());
		c.setBlueMax(in.readUnsignedShort());
		c.setRedShift(in.readUnsignedByte());
		c.setGreenShift(in.readUnsignedByte());
		c.setBlueShift(in.readUnsignedByte());
		in.skipBytes(3);
		
		return c;
	}

	private Object readViewport(ByteBuf in) {
		// 9 bytes: a recycle flag and four unsigned shorts.
		boolean check = hasReadable(in, 9);
		if (check) return null;
		
        boolean recycle = in.readBoolean();
        
		int x = in.readUnsignedShort();
		int y = in.readUnsignedShort();
		int width = in.readUnsignedShort();
		int height = in.readUnsignedShort();

		ViewportMessage msg = new ViewportMessage();
		msg.setRecycle(recycle);
		msg.setX(x);
		msg.setY(y);
		msg.setWidth(width);
		msg.setHeight(height);
		
		return msg;
	}

	private Object readSize(ByteBuf in) {
		// 5 bytes: a scale byte and two unsigned shorts.
		boolean check = hasReadable(in, 5);
		if (check) return null;
		
		short scaleRate = in.readUnsignedByte();
		int scaleWidth = in.readUnsignedShort();
		int scaleHeight = in.readUnsignedShort();
		
		SizeMessage m = new SizeMessage();
		m.setScaleRate(scaleRate);
		m.setScaleWidth(scaleWidth);
		m.setScaleHeight(scaleHeight);
		
		return m;
	}

	private Object readFlag(ByteBuf buf) {
		// 7 bytes: the flags byte, 2 padding bytes and a 4-byte index.
		boolean check = hasReadable(buf, 7);
		if (check) return null;
		
		byte flags = buf.readByte();
		buf.skipBytes(2);
		
		int index = buf.readInt();
		
		FlagMessage msg = new FlagMessage();
		msg.setFlags(flags);
		msg.setIndex(index);
		return msg;
	}

	private Object readString(ByteBuf buf) throws IOException {
		// A 7-byte header of 3 padding bytes and the text length, then that many text bytes.
		boolean check = hasReadable(buf, 7);
		if (check) return null;
		
		buf.skipBytes(3);
		
		int size = buf.readInt();
		check = hasReadable(buf, size);
		if (check) return null;
		
		byte[] bytes = new byte[size];

		buf.readBytes(bytes);

		String value = null;
		// GBK is tried first; UTF-8 is used only if the runtime lacks that charset, which surfaces
		// as an IOException.
		try {
			value = new String(bytes, "GBK");
		} catch (IOException e) {
			value = new String(bytes, CharsetUtil.UTF_8);
		}
		TextMessage m = new TextMessage();
		m.setText(value);
		return m;
	}

	/**
	 * Returns true and rewinds the buffer when fewer than size bytes are readable.
	 */
	private boolean hasReadable(ByteBuf in, int size) {
		int remains = in.readableBytes();
		if (remains < size) {
			in.resetReaderIndex();
			return true;
		}
		return false;
	}

}
