/*
 * Replays recorded remote-desktop and terminal drawing commands onto an off-screen Surface that
 * callers can read back as an image. The constructor picks one of two modes: SSH and TELNET use a
 * TerminalRenderer, and every other protocol uses a RenderCacheImpl with a PixelRenderer. The
 * helpers for the other mode stay null. renderCommand skips each command's two-byte length, reads
 * a one-byte extension value and dispatches on the command type to private decoders that paint the
 * surface. Each paint bumps updateSeq so that pollers can spot changes. The surface exists only
 * after resize, so drawing decoders skip their work until a size command has arrived.
 * getPendingCommands turns the current state back into commands so that a new recording can start
 * from it.
 */
package com.zentario.desktop.cache;

import com.zentario.desktop.core.connection.session.BitmapConverter;
import com.zentario.desktop.connection.session.BitmapData;
import com.zentario.desktop.connection.session.CachedFont;
import com.zentario.desktop.channel.packet.PacketSerializer;
import com.zentario.desktop.command.BitmapCacheCommand;
import com.zentario.desktop.command.CacheCursorCommand;
import com.zentario.desktop.command.MenuCacheCommand;
import com.zentario.desktop.command.PngCodec;
import com.zentario.desktop.command.RasterCommand;
import com.zentario.desktop.command.FullBufferCommand;
import com.zentario.desktop.command.StatementCommand;
import com.zentario.desktop.command.TileCommand;
import com.zentario.desktop.quantize.CommandParser;
import com.zentario.desktop.quantize.RunLengthCodec;
import com.zentario.desktop.io.DataReader;
import com.zentario.desktop.util.IoUtils;
import com.zentario.desktop.util.ImageCodec;
import com.zentario.desktop.util.StringUtils2;
import com.zentario.desktop.cache2.ByteArrayAllocator;
import com.zentario.desktop.cache2.IntArrayPool;
import com.zentario.desktop.api.cmd.Command;
import com.zentario.desktop.api.constant.DeskProtocol;
import com.zentario.desktop.api.listener.SizeCmdListener;
import com.zentario.desktop.api.listener.SizeEventSource;
import com.zentario.desktop.api.record.renderer.CommandRenderer;
import com.zentario.desktop.api.record.renderer.SshCommandRenderer;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 用于将RecordCommand解码出来的元指令渲染到Graphics上
 *
 */
public class DesktopCommandRenderer extends CommandRenderer {

	private static final Logger logger = LoggerFactory.getLogger(DesktopCommandRenderer.class);

	/**
	 * Static, so every renderer shares it; drawCachedBitmap passes it to BitmapConverter.toPixels
	 * when it turns cached bitmaps into pixels.
	 */
	private static int colorDepth = 16;

	private DeskProtocol protocol;// 访问协议

	/**
	 * Stays 0 until the first resize; for terminals it holds the size the TerminalRenderer reports
	 * rather than the requested one.
	 */
	private int width = 0;
	private int height = 0;

	/**
	 * Created only by resize, so it is null until a size has been applied; the terminal renderer
	 * is handed the same instance.
	 */
	Surface surface = null;
	/**
	 * Non-null only for non-terminal protocols, the same as bitmapCache.
	 */
	PixelRenderer pixelRenderer = null;

	/**
	 * Holds cached bitmaps, glyphs and cursors for non-terminal protocols and is null for
	 * SSH/TELNET.
	 */
	private RenderCache bitmapCache;

	// 保存更新时的版本，可快速判断面板是否在上次刷新后有变更
	private long updateSeq;

	/**
	 * Fired from resize with the new surface size, and only when the size actually changed.
	 */
	private SizeEventSource sizeEventSource = new SizeEventSource();

	// SSH/TELNET
	TerminalRenderer sshRenderer;
	/**
	 * Defaults to false, so CURSOR_CMD and CACHECURSOR_CMD are dropped until
	 * setCursorEnabled(true) is called.
	 */
	private boolean cursorEnabled;// RDP cursor

	/**
	 * Exists only for terminal protocols; getCursorInfo overwrites and returns this one object on
	 * every call.
	 */
	private CursorInfo cursorInfo;

	// application cursor mode of the terminal, as the last "appState=" statement gave it
	private String appState = "false";

	/**
	 * Only the helpers for the chosen mode are created, so methods that belong to the other mode
	 * must not be called on this instance.
	 */
	public DesktopCommandRenderer(DeskProtocol protocol) {
		this.protocol = protocol;

		if (protocol == DeskProtocol.SSH || protocol == DeskProtocol.TELNET) {
			cursorInfo = new CursorInfo();
			sshRenderer = new TerminalRenderer();
		} else {
			bitmapCache = new RenderCacheImpl();
			pixelRenderer = new PixelRenderer();
		}
	}

	/**
	 * 把RecordCommand中记录的原始指令重新执行<br>
	 * 
	 * @param command
	 */
	public synchronized void renderCommand(Command command) throws Exception {
		// A null command is ignored without logging and without marking an update.
		if (command == null)
			return;

		// Declared outside the try so that the finally block can close it even when createReader
		// or a decoder throws.
		DataReader reader = null;
		try {
			// 创建原始指令的reader，已跳过长度(2字节)的读取
			reader = createReader(command);

			// Read for every type so that the decoders that use this reader start just after it.
			// drawJpeg treats a value above 0 as "format name follows", and renderCombinedCommands
			// treats 1 as "int lengths". The RASTER, BITMAP_CACHE and TILE decoders build their
			// own reader from the command instead.
			int ext = reader.readByte();// 扩展参数，部分指令用它表示数据格式

			switch (command.getType()) {
			case SIZE_CMD:
				applySize(reader);
				break;
			case COPY_CMD:
				copyRect(reader);
				break;
			case JPEG_CMD:
				drawJpeg(ext, reader);
				break;
			case RASTER_CMD:
				renderRaster(command);
				break;
			case BITMAP_CACHE_COMMAND:
				renderBitmapCache(command);
				break;
			case RECT_CMD:
				fillRectangle(reader);
				break;
			case VNC_CMD:
				renderVncCommand(reader);
				break;
			case TILE_CMD:
				renderTile(command);
				break;
			case CURSOR_CMD:
			case CACHECURSOR_CMD:
				// Cursor commands go only into the bitmap cache and do not count as a surface
				// update.
				if (cursorEnabled)
					bitmapCache.applyCommand(command);
				break;

			case SSH_COMBINE:
				renderCombinedCommands(reader, ext);
				break;
			case SSH_SCROLL:
				// In terminal mode the terminal draws to the screen itself when isUseScreen is
				// true; then the update is counted later by refreshSession, called from
				// getScreenImage, instead of here.
				sshRenderer.renderScrollRecord(reader);
				if (!sshRenderer.isUseScreen())
					markUpdated();
				break;
			case SSH_FULL_BUFFER:
				// 只有画过图像时才调用markUpdated
				boolean doPainting = sshRenderer.processCommand(command);
				if (!sshRenderer.isUseScreen() && doPainting)
					markUpdated();
				break;
			case SSH_CURSOR_CMD:
				sshRenderer.readCursorRecord(reader);
				if (!sshRenderer.isUseScreen())
					markUpdated();
				break;
			case SSH_CLEAR:
				sshRenderer.renderFillRecord(reader);
				if (!sshRenderer.isUseScreen())
					markUpdated();
				break;
			case SSH_STRING_CMD:
				sshRenderer.renderTextRecord(reader);
				if (!sshRenderer.isUseScreen())
					markUpdated();
				break;
			case STATEMENT_CMD:
				String statement = ((StatementCommand) command).getStatement();
				// Only "appState=" statements are acted on; the text after the prefix is kept for
				// getPendingCommands, and other statements are ignored.
				if (statement.startsWith("appState=")) {
					appState = statement.substring("appState=".length());
				}
				break;
			default:
				break;
			}
		} catch (Exception e) {
			// Any Exception from a decoder is logged and not rethrown, so a replay loop continues
			// with the next command.
			logger.error("渲染指令失败, cmdType: " + command.getType(), e);
		} finally {
			IoUtils.closeQuietly(reader);
		}
	}

	/**
	 * Unpacks a batch of nested commands. A count comes first, then each command's length followed
	 * by its bytes. Each nested command is parsed and passed back through renderCommand, which is
	 * reentrant on the same monitor. Example: type 0 and count 2 read two pairs of an
	 * unsigned-short length followed by that many bytes.
	 */
	protected void renderCombinedCommands(DataReader reader, int type) throws Exception {
		int cmdNum = reader.readUnsignedShort();
		for (int i = 0; i < cmdNum; ++i) {

			int cmdLen = -1;
			// A type of 1 means 32-bit lengths, and any other value means 16-bit unsigned lengths,
			// which limits entries to 65535 bytes.
			if (type == 1)
				cmdLen = reader.readInt();
			else
				cmdLen = reader.readUnsignedShort();
			// Rejects negative lengths or lengths beyond the bytes left in the reader before a
			// buffer is taken. The EOFException then ends the whole batch through renderCommand's
			// catch.
			checkLength(reader, cmdLen);
			byte[] cmdBuf = ByteArrayAllocator.get(cmdLen);

			reader.read(cmdBuf, 0, cmdLen);

			Command command = CommandParser.createCommand(cmdBuf, cmdLen, null, 0);

			renderCommand(command);
		}
	}

	/**
	 * 获取渲染环境当前残留的未记录元指令 <br>
	 * 会在一次录制结束时调用：通过渲染器实现对渲染环境的参数或颜色表等提取并生成元指令加入流中
	 * 
	 * @return
	 */
	public List<Command> getPendingCommands() {
		List<Command> commandList = new ArrayList<>();

		// For RDP the order is palette, full pixel dump, current cursor raster, then every cached
		// cursor; entries that come back null are left out.
		if (protocol == DeskProtocol.RDP) {
			// 1.保存当前的调色板(如果有)
			RasterCommand paletteCommand = createPaletteCommand();
			if (paletteCommand != null)
				commandList.add(paletteCommand);

			// 2.保存当前的显示内容
			MenuCacheCommand pixelsCommand = createPixelCommand();
			if (pixelsCommand != null)
				commandList.add(pixelsCommand);

			// 3.保存当前的cursor
			RasterCommand cursorCommand = createCursorCommand();
			if (cursorCommand != null)
				commandList.add(cursorCommand);

			// 4.保存缓存的光标
			RenderCache.CursorRecord[] cursorRecords = bitmapCache.getCursors();
			if (cursorRecords != null) {
				for (RenderCache.CursorRecord cc : cursorRecords) {
					if (cc != null) {
						// Each non-null cached cursor is re-encoded as a PNG with its id negated
						// and a position of 0,0.
						CacheCursorCommand ccord = new CacheCursorCommand(0, 0, -cc.cursorId, new PngCodec(cc.image));
						commandList.add(ccord);
					}
				}
			}
		} else if (protocol == DeskProtocol.SSH || protocol == DeskProtocol.TELNET) {
			// For terminals the list is always three entries: the appState statement, the full
			// screen buffer and the cursor.
			FullBufferCommand buf = sshRenderer.getScreenBuffer();
			// put the current state
			commandList.add(new StatementCommand("appState=" + appState));
			// put the current screen buffer
			commandList.add(buf);
			commandList.add(sshRenderer.getCursor());
		}

		return commandList;
	}

	/**
	 * 清空渲染状态，调用以开始新的渲染
	 */
	public void clearRenderState() {

		// Only RDP resets the surface and the cache here, and surface must already exist.
		// Terminals instead flush their screen and turn auto-flush off.
		if (protocol == DeskProtocol.RDP) {
			surface.reset();

			bitmapCache.clear();
		} else if (protocol == DeskProtocol.SSH || protocol == DeskProtocol.TELNET) {
			sshRenderer.flushScreen();
			sshRenderer.setAutoFlush(false);
		}
	}

	public BitmapCacheCommand createBitmapCommand(int wh, int idx) {

		// Returns null when the cache has no bitmap at that (wh, idx) slot.
		BitmapData data = bitmapCache.getBitmap(wh, idx);

		if (data != null) {
			return new BitmapCacheCommand(0, wh, idx, data.getDataLength(), data);
		} else
			return null;
	}

	public synchronized void refreshSession() throws IOException {
		// Does nothing for non-terminal protocols; for terminals it repaints and counts an update
		// whether or not anything changed.
		if (sshRenderer != null) {
			sshRenderer.paint();

			markUpdated();
		}
	}

	public synchronized BufferedImage getScreenImage() {
		BufferedImage ret = null;
		// Returns null until resize has created a surface.
		if (surface != null) {

			// In terminal screen mode the terminal is repainted first so that the returned image
			// is current; an IOException is printed and the image is still returned.
			if ((protocol == DeskProtocol.SSH || protocol == DeskProtocol.TELNET) && sshRenderer.isUseScreen()) {
				try {
					refreshSession();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			ret = surface.getImage();
		}

		return ret;
	}

	public RasterCommand createCursorCommand() {
		// Encodes the rasters held by the bitmap cache into a single command; on terminal
		// protocols bitmapCache is null.
		return PacketSerializer.encodeMatrix(bitmapCache.getRasters());
	}

	private MenuCacheCommand createPixelCommand() {
		// Dumps the whole pixel buffer as one command, or returns null before the first resize.
		if (surface != null) {
			int[] pixelArray = surface.getPixelBuffer();

			return new MenuCacheCommand(pixelArray.length, pixelArray);
		} else {
			return null;
		}
	}

	/**
	 * Writes the palette length as a short and then each entry as 24 bits; for example, 2 entries
	 * produce 2 + 6 bytes of payload. Returns null when PixelRenderer holds no palette.
	 */
	private RasterCommand createPaletteCommand() {
		int[] pixelArray = pixelRenderer.getPalette();
		if (pixelArray != null) {
			RasterCommand pxCmd = new RasterCommand(7, 0, 8);
			pxCmd.writeShort(pixelArray.length);
			for (int p : pixelArray)
				pxCmd.writeInt24(p);

			return pxCmd;
		} else {
			return null;
		}
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	/**
	 * 解析命令长度后的reader
	 * 
	 * @param command
	 * @return
	 */
	private DataReader createReader(Command command) throws IOException {
		// Only the first getDataLen bytes of the backing buffer are exposed. After the two-byte
		// length is skipped, the next read returns the extension byte.
		DataReader reader = new DataReader(new ByteArrayInputStream(command.getDataBuffer(), 0, command.getDataLen()));
		reader.skipBytes(2); // 指令长度

		return reader;
	}

	private void applySize(DataReader reader) throws IOException {
		// Width and height arrive as signed shorts, width first.
		resize(reader.readShort(), reader.readShort());
	}

	public void resize(int width, int height) {
		// Terminals ignore a size where either side is 0, because the product is then 0. The
		// requested size is replaced by whatever the TerminalRenderer settles on, and only the
		// parameters are updated here, not the fields.
		if (DeskProtocol.SSH == protocol || DeskProtocol.TELNET == protocol) {
			if (width * height == 0)
				return;

			sshRenderer.resize(width, height);

			width = sshRenderer.getWidth();
			height = sshRenderer.getHeight();
		}
		// An unchanged size returns early, so no new surface is made, no update is counted and no
		// size event fires.
		if (this.width == width && this.height == height) {
			return;
		}

		this.width = width;// crop or expand
		this.height = height;

		// A new BitmapSurface replaces the old one, so the terminal renderer must be given the new
		// instance below.
		surface = new BitmapSurface(this.width, this.height, 1);

		if (DeskProtocol.SSH == protocol || DeskProtocol.TELNET == protocol) {
			sshRenderer.setSurface(surface);
		}

		markUpdated();
		sizeEventSource.notifySizeCmdEvent(surface.getWidth(), surface.getHeight());
	}

	public void updateBitmapCache(BitmapData[][] bitmaps, CachedFont[][] glyphs, RenderCache.CursorRecord[] pointers,
			CursorInfo cursor) {
		// Replaces the cache contents in one call; available only in non-terminal mode.
		bitmapCache.setAll(bitmaps, glyphs, pointers, cursor);
	}

	/**
	 * 刷新渲染面板
	 */
	public void flushDisplay() {
		// Clears the full width × height area to pixel value 0 and flushes the terminal screen
		// when there is one; it does not count an update.
		if (surface != null) {
			surface.fillRect(0, 0, width, height, 0);
		}

		if (sshRenderer != null) {
			sshRenderer.flushScreen();
		}
	}

	/**
	 * Reads a source rectangle and a destination origin as six signed shorts. copyArea expects an
	 * offset, so the move is tx - fx, ty - fy. Example: from (10,20) to (30,15) gives dx 20 and dy
	 * -5.
	 */
	private void copyRect(DataReader reader) throws IOException {
		if (surface != null) {
			int fx = (int) reader.readShort();
			int fy = (int) reader.readShort();
			int fw = (int) reader.readShort();
			int fh = (int) reader.readShort();

			int tx = (int) reader.readShort();
			int ty = (int) reader.readShort();

			int dx = tx - fx;
			int dy = ty - fy;

			Graphics g = surface.getGraphics();
			g.copyArea(fx, fy, fw, fh, dx, dy);
			g.dispose();

			markUpdated();
		}
	}

	@SuppressWarnings("resource")
	private void drawJpeg(int type, DataReader reader) throws IOException {
		if (surface != null) {

			String fmt = "jpeg";
			// A positive extension value means the image format name is sent as a UTF string;
			// otherwise it is decoded as jpeg.
			if (type > 0) {
				fmt = reader.readUTF();
			}

			int x = (int) reader.readShort();
			int y = (int) reader.readShort();

			// The overall width and height are read only to keep the stream aligned.
			reader.readShort(); // w
			reader.readShort(); // h

			// datalen counts every part, headers included; each part costs an 8-byte header (two
			// shorts and an int) plus its image bytes. Example: one 100-byte part gives datalen
			// 108, and 108 - 8 - 100 = 0 ends the loop.
			int datalen = reader.readInt();
			int remainder = datalen;

			Graphics g = surface.getGraphics();
			while (remainder > 0) {
				int ox = (int) reader.readShort();
				int oy = (int) reader.readShort();
				int len = reader.readInt();

				remainder -= 8;

				// A part with a length of 0 or less stops the loop even if datalen says more
				// follows.
				if (len <= 0)
					break;

				byte[] buf = new byte[checkLength(reader, len)];
				reader.readFully(buf);

				remainder -= len;

				// Each part is placed relative to the rectangle origin, at (x + ox, y + oy).
				g.drawImage(ImageCodec.readImageAs(fmt, new ByteArrayInputStream(buf, 0, buf.length)), x + ox, y + oy,
						null);
			}
			g.dispose();

			markUpdated();
		}
	}

	// 绘制矩阵动作
	private void renderRaster(Command command) throws IOException {
		if (surface == null)
			return;

		DataReader reader = createReader(command);
		int type = reader.readByte();
		// A payload length of 0 or less returns before anything is drawn or counted.
		if (reader.readInt() <= 0)
			return;

		// ice and reader are the same object, so reads through either one advance the same
		// position.
		DataReader ice = reader;

		int shareNum = ice.read();
		int opcode = ice.read();
		int records = ice.read();

		// In group 0 only opcodes 5, 6 and 12 draw; the other listed opcodes are consumed
		// silently, and unknown ones are only logged.
		switch (shareNum) {
		case 0:
			switch (opcode) {
			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
			case 7:
			case 8:
			case 9:
			case 10:
			case 11:
			case 13:
			case 14:
			case 15:
				break;
			case 5: {
				pixelRenderer.drawRawRuns(surface, ice, records);
			}
				break;
			case 6: {
				pixelRenderer.drawRawRow(surface, ice, records);
			}
				break;
			case 12: {
				pixelRenderer.drawRaw(surface, ice);
			}
				break;
			default:

				logger.warn("do_array unsupported opcode: {}", opcode);
				break;
			}
			break;
		case 1:
			pixelRenderer.drawRleRows(surface, ice, records, opcode);
			break;
		case 2:
			pixelRenderer.drawBitmapRun(surface, ice);
			break;
		case 3:
			pixelRenderer.drawGlyphs(surface, ice, records, opcode);
			break;
		case 4:
			pixelRenderer.drawLineRuns(surface, ice, opcode);
			break;
		case 5:
			pixelRenderer.drawColorRuns(surface, ice, records, opcode);
			break;
		case 6:
			// Opcode 0 stores the command in the bitmap cache; any other opcode draws cached
			// glyphs.
			if (opcode == 0) {
				bitmapCache.applyCommand(command);
			} else {
				int map = 0;
				int clip = 0;
				int clipW = 0; // 宽度
				int clipH = 0; // 高度
				// From type 2 onward a header carries the clip width and height; the other fields
				// before it are skipped or discarded.
				if (type >= 2) {
					reader.skip(5);
					reader.readShort();
					reader.readShort();
					clipW = reader.readShort();
					clipH = reader.readShort();
				}
				ice.skipBytes(8);
				int rcLeft = ice.readShort();
				int rcTop = ice.readShort();
				int rcRight = ice.readShort();
				int rcBottom = ice.readShort();

				// Type 3 and above carry 8 more bytes before the cache id bytes.
				if (type >= 3) {
					ice.skip(8);
				}
				int cmp = ice.read();
				int cid = ice.read();

				// Background and foreground are 24-bit RGB values.
				int bg = ice.readMedium();
				int fg = ice.readMedium();

				if (type >= 2) {
					// A length-prefixed block is skipped. The clip area is then filled with the
					// background at the rectangle's top-left, but only when both clip sides are
					// positive.
					int bitmapLen = ice.read() & 0xff;
					ice.skip(bitmapLen);

					if (clipW > 0 && clipH > 0) {
						Graphics g = surface.getGraphics();
						g.setColor(new Color(bg));
						g.fillRect(rcLeft, rcTop, clipW, clipH);
						g.dispose();
					}
				}
				int x = 0, y = 0, gid = 0;
				// Reads triples of shorts until the reader is empty. The first short, together
				// with cmp, selects the cached entry, and entries that are missing are skipped
				// without a log.
				while (ice.available() > 0) {

					x = ice.readShort();
					y = ice.readShort();
					gid = ice.readShort();

					CachedFont raster = bitmapCache.getRaster(cmp, x);

					if (raster != null) {
						pixelRenderer.drawCachedGlyph(surface, cid, y, gid, raster.getWidth(), raster.getHeight(),
								raster.getPixels(), bg, fg, rcLeft, rcRight, rcBottom, rcTop);
					}
				}
			}
			break;
		case 7:
			pixelRenderer.drawVncCommand(surface, ice, records, opcode);
			break;
		default:
			break;
		}

		markUpdated();
	}

	/**
	 * Decodes a cached bitmap command from its own reader. Entries with cmpId 0 are stored in the
	 * cache. Any other value draws part of the bitmap at slot (cid, bitmap).
	 */
	private void renderBitmapCache(Command command) throws IOException {
		if (surface != null) {
			DataReader reader = createReader(command);

			reader.readByte();
			int dataLen = reader.readInt();
			if (dataLen <= 0)
				return;

			int cmpId = reader.read();
			int cid = reader.read();
			int bitmap = reader.readShort();

			if (cmpId == 0) {
				bitmapCache.applyCommand(command);
			} else {

				// This int, and the short after flags, are read only to keep the stream aligned.
				reader.readInt();

				int flags = reader.read();
				reader.readShort();

				// 目标坐标
				int x = reader.readShort();
				int y = reader.readShort();
				// 宽高
				int w = reader.readShort();
				int h = reader.readShort();

				// 位图内的源坐标
				int clipX = reader.readShort();
				int clipY = reader.readShort();

				BitmapData data = bitmapCache.getBitmap(cid, bitmap);

				if (data != null) {

					// The drawn size is clamped to the cached bitmap. Example: w 200 against a
					// 128-wide bitmap draws 128 columns.
					w = Math.min(w, data.getWidth());
					h = Math.min(h, data.getHeight());

					drawCachedBitmap(surface, data, flags, x, y, w, h, clipX, clipY);

					markUpdated();
				} else {
					// A missing cache slot is logged, and no update is counted.
					logger.warn("bitmapCache[" + cid + "][" + bitmap + "] not exists！");
				}
			}
		}
	}

	/*
	 * w * h 可能不是图片完整的长度，此时为截取图片的某个部分
	 */
	public static void drawCachedBitmap(Surface surface, BitmapData data, int flags, int x, int y, int w, int h, int dx,
			int dy) {
		try {
			// Only flags 0 draws anything; any other flags value returns without drawing.
			if (data != null && 0 == flags) {
				// offset is the row-major index of the source point (dx, dy), and stride is one
				// bitmap row. Example: width 64, dx 3, dy 2 gives 64*2+3 = 131.
				int offset = data.getWidth() * dy + dx;
				int stride = data.getWidth();

				int[] pixelArray = BitmapConverter.toPixels(data, colorDepth);
				// 画图前还需要进行索引色转换
				surface.drawPixels(x, y, w, h, pixelArray, offset, stride);

				// The converted pixel array is returned to the pool once the surface has copied
				// it.
				IntArrayPool.release(pixelArray);
			}
		} catch (Throwable e) {
			// Any Throwable, including errors, is logged here and never reaches the caller.
			logger.error("绘制缓存的位图失败", e);
		}
	}

	private void fillRectangle(DataReader reader) throws IOException {
		if (surface != null) {
			int fx = (int) reader.readShort();
			int fy = (int) reader.readShort();
			int fw = (int) reader.readShort();
			int fh = (int) reader.readShort();

			// new Color(int) uses only the low 24 bits as RGB and is always opaque.
			int fillColor = reader.readInt();

			Graphics g = surface.getGraphics();
			g.setColor(new Color(fillColor));
			g.fillRect(fx, fy, fw, fh);
			g.dispose();

			markUpdated();
		}
	}

	/**
	 * Draws a list of tiles. Mode 2 scales regions of a JPEG into their destinations. Mode 3
	 * decodes palette-indexed pixels per rectangle. Any other mode throws, and renderCommand logs
	 * it.
	 */
	private void renderTile(Command command) throws IOException {
		if (surface == null) {
			return;
		}

		DataReader reader = createReader(command);

		reader.readByte();
		// 压缩方式: 2 或 3
		byte compressed = reader.readByte();
		// total rectangles
		int totalRect = reader.readUnsignedByte();

		if (totalRect <= 0) {
			return;
		}
		Rectangle[] dest = new Rectangle[totalRect];// 目标绘制区域
		for (int i = 0; i < totalRect; ++i) {
			int tx = reader.readUnsignedShort();
			int ty = reader.readUnsignedShort();
			int tw = reader.readUnsignedShort();
			int th = reader.readUnsignedShort();
			dest[i] = new Rectangle(tx, ty, tw, th);
		}

		if (compressed == 2) {
			Rectangle[] source = new Rectangle[totalRect];// 源区域
			for (int i = 0; i < totalRect; ++i) {
				int sx = reader.readUnsignedShort();
				int sy = reader.readUnsignedShort();
				int sw = reader.readUnsignedShort();
				int sh = reader.readUnsignedShort();
				source[i] = new Rectangle(sx, sy, sw, sh);
			}

			// Two unsigned shorts that are read only to keep the stream aligned.
			reader.readUnsignedShort();
			reader.readUnsignedShort();

			int dataLen = reader.readInt();
			if (dataLen == 0)
				return;

			BufferedImage image = null;
			// The decoded JPEG is stored on a TileCommand, so replaying the same command object
			// reuses the image without decoding it again.
			if (command instanceof TileCommand) {
				TileCommand tc = (TileCommand) command;

				image = tc.getImage();
			}

			if (image == null) {
				image = ImageCodec.readJpegImage(reader);
				if (command instanceof TileCommand) {
					TileCommand tc = (TileCommand) command;
					tc.setImage(image);
				}
			}

			Graphics g = surface.getGraphics();
			for (int i = 0; i < totalRect; ++i) {
				drawTile(g, image, source[i], dest[i]);
			}

			g.dispose();

		} else if (compressed == 3) {

			// Palette of up to 255 entries, each 24-bit RGB.
			int colorNum = reader.readUnsignedByte();

			int[] colorIndex = IntArrayPool.get(colorNum);
			for (int i = 0; i < colorNum; ++i) {
				colorIndex[i] = reader.readMedium();
			}

			// 读取颜色编号+编码好的图像数据
			if (colorNum == 1) {
				Graphics g = surface.getGraphics();

				g.setColor(new Color(colorIndex[0]));
				for (int i = 0; i < totalRect; ++i) {
					Rectangle rect = dest[i];
					g.fillRect(rect.x, rect.y, rect.width, rect.height);
				}

				g.dispose();
				IntArrayPool.release(colorIndex);
			} else {

				// All rectangles are decoded from the stream first, in order, and drawn
				// afterwards; each pooled array is then released.
				int[][] imageArray = new int[totalRect][];
				for (int k = 0; k < totalRect; ++k) {
					int sw = dest[k].width;
					int sh = dest[k].height;

					int[] actualImage = IntArrayPool.get(sw * sh);
					decodeIndexedLines(reader, colorIndex, sw, sh, actualImage);

					imageArray[k] = actualImage;
				}

				// copy to surface
				for (int k = 0; k < totalRect; ++k) {
					Rectangle rect = dest[k];
					surface.drawPixels(rect.x, rect.y, rect.width, rect.height, imageArray[k], 0, rect.width);

					IntArrayPool.release(imageArray[k]);
				}

				IntArrayPool.release(colorIndex);
			}
		} else
			throw new IllegalArgumentException("unsupported compress mode: " + compressed);

		markUpdated();
	}

	/**
	 * Scratch pair of colors reused by every 0x40 run; it is reached only through the synchronized
	 * renderCommand.
	 */
	private int[] pixelPair = new int[2];

	/**
	 * Each flag byte holds an opcode in its top three bits and a row count in its low five bits. A
	 * count of 0 means 32 while image rows remain. pos and end cover that many full rows starting
	 * at currentRowRange. Once clipH rows are covered, a trailer byte gives how many 0x80/0xA0 ops
	 * must still be seen. Example: clipH 40, flag 0x20 → 32 rows, flag 0x28 → 8 rows, then the
	 * trailer is read.
	 */
	private void decodeIndexedLines(DataReader reader, int[] colorIndex, int clipW, int clipH, int[] imageArray)
			throws IOException {
		int row = 0, totalRowRange = -1, currentRowRange = 0;

		while (currentRowRange < clipH || totalRowRange == -1 || row < totalRowRange) {// 还未完成

			int flags = reader.read();

			int opcode = flags & 0xE0;

			int numRepeats = (flags & 0x1F);

			if (numRepeats == 0 && currentRowRange < clipH) {
				numRepeats = 0x20;
			}

			int pos = currentRowRange * clipW;
			int end = pos + numRepeats * clipW;

			switch (opcode) {
			case 0x20: // 纯色
				int pidx = reader.readUnsignedByte();
				// A palette index of 255 writes nothing and leaves those rows unchanged.
				if (pidx < 255) {
					int pc = colorIndex[pidx];
					while (pos < end) {
						imageArray[pos++] = pc;
					}
				}
				break;
			case 0x40: // 位图图像

				// The palette indices for 0 bits and 1 bits come first. Rows are packed in
				// ceil(clipW/8) bytes; for example, clipW 10 gives 2 bytes per row.
				int ii1 = reader.readUnsignedByte();
				int ii2 = reader.readUnsignedByte();

				// 按位读取图片
				int imageDataLen = numRepeats * ((clipW + 7) >> 3);
				byte[] imageData = ByteArrayAllocator.get(imageDataLen);
				reader.readFully(imageData, 0, imageDataLen);

				pixelPair[0] = colorIndex[ii1];
				pixelPair[1] = colorIndex[ii2];

				unpackBits(imageArray, pos, clipW, numRepeats, imageData, pixelPair);
				ByteArrayAllocator.release(imageData);

				break;
			case 0x60: // 排列后的索引色RLE

				int bytesCount = reader.readUnsignedByte();

				// Lengths up to 253 are literal. 254 means 254 plus the next byte, so 254 then 10
				// gives 264. 255 means the next unsigned short is the length.
				if (bytesCount > 253) {
					if (bytesCount == 254) {
						int i = reader.readUnsignedByte();
						bytesCount += i;
					} else if (bytesCount == 255) {
						bytesCount = reader.readUnsignedShort();
					}
				}

				byte[] rleEncodedData = ByteArrayAllocator.get(bytesCount);
				reader.readFully(rleEncodedData, 0, bytesCount);

				int runDataLen = numRepeats * clipW;
				byte[] rleDecodedData = ByteArrayAllocator.get(runDataLen);

				int read = RunLengthCodec.decodeRange(rleEncodedData, bytesCount, rleDecodedData, runDataLen);
				ByteArrayAllocator.release(rleEncodedData);

				// 理应读完所有数据
				if (read != runDataLen) {
					logger.error("rle data len not match: expected: {}, actual: {}", runDataLen, read);
					throw new RuntimeException("rle data len not match: " + read + "!=" + runDataLen);
				}

				// 设置数据像素
				for (int i = 0; i < runDataLen; ++i) {
					imageArray[pos + i] = colorIndex[rleDecodedData[i] & 0xff];
				}

				ByteArrayAllocator.release(rleDecodedData);

				break;
			case 0x80: // 有图片和掩码的索引色划线

			case 0xA0: // 有竖线和掩码的索引色

				decodeIndexedRow(reader, colorIndex, opcode, numRepeats, clipW, clipH, imageArray);
				// row counts these line ops so that the loop can compare them with the trailer
				// value; for these ops numRepeats is a line index, not a row count.
				++row;

				break;
			default:
				throw new RuntimeException("line indexed type unknown: " + opcode);
			}

			currentRowRange += numRepeats;

			if (currentRowRange == clipH && totalRowRange == -1) {
				totalRowRange = reader.readUnsignedByte();
			}
		}
	}

	/**
	 * Sets pixels in one full row (0x80) or one full column (0xA0) of the tile; numRepeats gives
	 * the row or column index. The high nibble of the next byte picks the color. The low nibble is
	 * a mask of which 8-pixel groups follow as bit bytes, up to 4 groups or 32 pixels. Set bits
	 * paint, least significant bit first; clear bits leave pixels unchanged.
	 */
	private void decodeIndexedRow(DataReader reader, int[] colorIndex, int opcode, int numRepeats, int clipW, int clipH,
			int[] imageArray) throws IOException {
		int row = -1;
		int col = -1;

		// 现在是竖线了吗？
		if (opcode == 0x80) {
			row = numRepeats;
		} else if (opcode == 0xA0) {
			col = numRepeats;
		} else {
			throw new RuntimeException("flag not FLAG_ROW_BITS or FLAG_COLUMN_BITS: " + opcode);
		}

		// 在位图上画点颜色
		int flags = reader.readByte();
		// Masking with 0xf0 before the shift keeps the index in 0..15 even when the signed byte is
		// negative.
		int c1 = colorIndex[(flags & 0xf0) >> 4];

		// 掩码
		flags = (byte) (flags & 0x0F);

		byte mask = 1;

		// A zero mask reads no more bytes and paints the whole row or column.
		if (flags == 0) {
			if (row >= 0) {
				int rpos = row * clipW;

				for (int i = 0; i < clipW; i++) {
					imageArray[rpos + i] = c1;
				}
			} else {
				int cpos = col;
				for (int i = 0; i < clipH; i++) {
					imageArray[cpos + i * clipW] = c1;
				}
			}
		} else {

			if (row >= 0) {
				for (int p = 0; p < 4; p++) {

					final int pos = row * clipW + p * 8;

					// Example: a flag byte of 0x35 uses color index 3 and mask 0101, so two bytes
					// are read for pixels 0–7 and 16–23.
					if ((flags & mask) != 0) {
						int bits = reader.readByte();

						int bit = 1;
						for (int i = 0; i < 8; i++) {

							if ((bits & bit) != 0) {
								imageArray[pos + i] = c1;
							}

							bit <<= 1;
						}
					}

					mask <<= 1;
				}

			} else {
				for (int p = 0; p < 4; p++) {
					final int pos = col;

					if ((flags & mask) != 0) {
						int bits = reader.readByte();

						byte bit = 1;
						for (int i = 0; i < 8; i++) {

							if ((bits & bit) != 0) {
								imageArray[pos + (p * 8 + i) * clipW] = c1;
							}

							bit <<= 1;
						}
					}

					mask <<= 1;
				}
			}
		}
	}

	/*
	 * Unpacks imageData bits into data ints of the specified width and numRepeats rows, starting at offset, using
	 * colors.
	 */
	private void unpackBits(int[] data, int offset, int width, int numRepeats, byte[] imageData, int[] colors) {
		// len is bytes per packed row, rounded up, and bps is the number of whole bytes. Bits are
		// taken most significant first. Example: width 10 gives bps 1 and len 2; the first byte
		// gives 8 pixels and the tail loop takes the top 2 bits of the second byte.
		int len = (width + 7) >> 3;
		int bps = width >> 3;

		for (int y = 0; y < numRepeats; y++) {
			int bi = 0, bb = 0;
			for (bi = 0; bi < bps; bi++) {
				for (bb = 7; bb >= 0; bb--) {
					data[offset + (y * width + bi * 8 + 7 - bb)] = colors[(imageData[y * len + bi] >> bb) & 0x1];
				}
			}
			// When width is a multiple of 8 this loop starts below its bound and writes nothing.
			for (bb = 7; bb >= (8 - (width % 8)); bb--) {
				data[offset + (y * width + bi * 8 + 7 - bb)] = colors[(imageData[y * len + bi] >> bb) & 0x1];
			}
		}
	}

	private void drawTile(Graphics g, BufferedImage image, Rectangle source, Rectangle dest) {
		// Uses the corner form of drawImage, so the source rectangle is scaled to fit the
		// destination rectangle.
		g.drawImage(image, dest.x, dest.y, dest.x + dest.width, dest.y + dest.height, source.x, source.y,
				source.x + source.width, source.y + source.height, null);
	}

	/**
	 * 绘制VncCommand
	 * 
	 * @param reader
	 * @throws IOException
	 */
	private void renderVncCommand(DataReader reader) throws IOException {
		// The command byte and a rectangle as signed shorts; an update is counted even when
		// surface is null and nothing is drawn.
		int cmd = reader.readByte();
		int x = reader.readShort();
		int y = reader.readShort();

		int w = reader.readShort();
		int h = reader.readShort();

		decodeVncRect(surface, reader, cmd, x, y, w, h);

		markUpdated();
	}

	/**
	 * 解析renderVncCommand传入的像素指令
	 * 
	 * @param surface
	 * @param reader
	 * @param cmd
	 * @param x
	 * @param y
	 * @param w
	 * @param h
	 * @throws IOException
	 */
	public static void decodeVncRect(Surface surface, DataReader reader, int cmd, int x, int y, int w, int h)
			throws IOException {
		if (surface == null)
			return;

		String localCode;// fill code

		switch (cmd) {
		case 7:
			byte vnccmd = reader.readByte();
			switch (vnccmd) {
			case 8:
				localCode = "fill";
				break;
			case 9:
				localCode = "jpeg";
				break;
			default:
				localCode = "filter";
				break;
			}

			if (StringUtils2.isEqual("fill", localCode)) {

				int color = reader.readMedium();
				// The area is compared in long so that large sizes cannot overflow int, and it may
				// not exceed the surface area.
				if (w < 0 || h < 0 || (long) w * h > (long) surface.getWidth() * surface.getHeight())
					throw new IOException("invalid fill size: " + w + "x" + h);
				int[] pixels = new int[w * h];
				for (int k = 0; k < pixels.length; ++k) {
					pixels[k] = color;
				}
				surface.drawPixels(x, y, w, h, pixels, 0, w);
			} else if (StringUtils2.isEqual("jpeg", localCode)) {
				int datalen = reader.readInt();
				// A length of 0 or less reads and draws nothing.
				if (datalen > 0) {
					byte[] buf = new byte[checkLength(reader, datalen)];
					reader.readFully(buf);

					ByteArrayInputStream inputSteam = new ByteArrayInputStream(buf, 0, buf.length);

					BufferedImage image = ImageCodec.readJpegImage(inputSteam);
					inputSteam.close();

					Graphics g = surface.getGraphics();
					g.drawImage(image, x, y, null);
					g.dispose();

				}
			} else if (StringUtils2.isEqual("filter", localCode)) {
				int filter_id = reader.readByte();

				byte[] pixels = null;

				switch (filter_id) {
				case 0:
					// Filter 0 is paletted: the palette size, the indexed data and then size*3
					// palette bytes are expanded to RGB. Filter 1 is raw RGB. Other filter ids
					// draw nothing.
					int palette_size = reader.readShort();
					int colorbuf_len = reader.readInt();
					byte[] colorbuf = new byte[checkLength(reader, colorbuf_len)];
					reader.readFully(colorbuf);
					byte[] palette = new byte[palette_size * 3];
					reader.readFully(palette);
					pixels = expandPalettedBytes(colorbuf, palette_size, palette, w, h);
					break;
				case 1:
					pixels = new byte[checkLength(reader, reader.readInt())];
					reader.readFully(pixels);
					break;
				}

				if (pixels != null) {
					for (int _y = 0; _y < h; ++_y) {
						for (int _x = 0; _x < w; ++_x) {
							int idx = _x + _y * w;
							// Three bytes form one 0xRRGGBB pixel; for example, 0x12,0x34,0x56
							// gives 0x123456. A buffer shorter than w*h*3 bytes ends in an
							// ArrayIndexOutOfBoundsException, which renderCommand logs.
							int pixel = ((pixels[idx * 3] & 0xFF) << 16) | ((pixels[idx * 3 + 1] & 0xFF) << 8)
									| (pixels[idx * 3 + 2] & 0xFF);
							surface.fillPixels(x + _x, y + _y, pixel);
						}
					}
				}
			}
			break;
		default:
			throw new IOException("unsupported vnc cmd: " + cmd);
		}
	}

	/*
	 * Expands an indexed byte array to a byte array containing an RGB triplet for each pixel using colors, and returns
	 * as byte array. The indexed byte array can either be a wrapped bit array of the specified width, or a list of
	 * bytes
	 */
	private static byte[] expandPalettedBytes(byte[] indexedData, int bitsPer, byte[] palette, int w, int h) {
		// A palette size of 2 means 1-bit rows packed to whole bytes, and any other size means one
		// byte per pixel. Example: w 10 and h 3 need 3*2 = 6 bytes packed, or 30 bytes otherwise.
		// Too little data throws.
		long required = bitsPer == 2 ? (long) h * ((w + 7) >> 3) : (long) w * h;
		if (w < 0 || h < 0 || indexedData.length < required)
			throw new IllegalArgumentException("indexed data too short for " + w + "x" + h);
		byte[] expandedData = new byte[w * h * 3];

		if (bitsPer == 2) { // bit array
			int len = (w + 7) >> 3;
			int bps = w >> 3;

			for (int y = 0; y < h; y++) {
				int bi = 0, bb = 0;
				for (bi = 0; bi < bps; bi++) {
					for (bb = 7; bb >= 0; bb--) {
						int ti = (y * w + bi * 8 + 7 - bb) * 3;
						// Each index is multiplied by 3 to find its RGB triplet in the palette.
						int ci = ((indexedData[y * len + bi] >> bb) & 0x1) * 3;
						expandedData[ti] = palette[ci];
						expandedData[ti + 1] = palette[ci + 1];
						expandedData[ti + 2] = palette[ci + 2];
					}
				}
				for (bb = 7; bb >= (8 - (w % 8)); bb--) {
					int ti = (y * w + bi * 8 + 7 - bb) * 3;
					int ci = ((indexedData[y * len + bi] >> bb) & 0x1) * 3;
					expandedData[ti] = palette[ci];
					expandedData[ti + 1] = palette[ci + 1];
					expandedData[ti + 2] = palette[ci + 2];
				}
			}
		} else { // indexed byte array
			for (int y = 0; y < h; y++) {
				for (int x = 0; x < w; x++) {
					int ti = (y * w + x) * 3;
					int ci = (indexedData[y * w + x] & 0xff) * 3;

					expandedData[ti] = palette[ci];
					expandedData[ti + 1] = palette[ci + 1];
					expandedData[ti + 2] = palette[ci + 2];
				}
			}
		}
		return expandedData;
	}

	/**
	 * 绘制点阵背景
	 * 
	 * @param image
	 */
	public void drawBitmap(BufferedImage image) {
		// A null image paints the whole surface black; either way an update is counted, but only
		// when a surface exists.
		if (surface != null) {

			Graphics g = surface.getGraphics();

			if (image != null)
				g.drawImage(image, 0, 0, null);
			else {
				g.setColor(Color.BLACK);
				g.fillRect(0, 0, surface.getWidth(), surface.getHeight());
			}

			g.dispose();

			markUpdated();
		}
	}

	private void markUpdated() {
		// Only increments, so callers compare against their last seen value to detect any change.
		updateSeq++;
	}

	private static int checkLength(DataReader reader, int len) throws IOException {
		// Rejects negative lengths and lengths beyond the bytes left in the reader, so oversized
		// buffers are never allocated.
		if (len < 0 || len > reader.available())
			throw new EOFException("length " + len + " exceeds remaining data");
		return len;
	}

	public long getUpdateSeq() {
		return updateSeq;
	}

	public void addSizeListener(SizeCmdListener listener) {
		sizeEventSource.addSizeEventListener(listener);
	}

	public void removeSizeListener(SizeCmdListener listener) {
		sizeEventSource.removeSizeEventListener(listener);
	}

	public RenderCache getBitmapCache() {
		return bitmapCache;
	}

	/* Terminal support start */
	public TerminalRenderer getSshRenderer() {
		return sshRenderer;
	}

	@Override
	public SshCommandRenderer getSshCommandRenderer() {
		return sshRenderer;
	}

	public boolean isCursorEnabled() {
		return cursorEnabled;
	}

	public void setCursorEnabled(boolean cursorEnabled) {
		this.cursorEnabled = cursorEnabled;
	}

	public CursorInfo getCursorInfo() {
		// For terminals the shared cursorInfo is refilled from the dirty region's origin and the
		// terminal image, with a zero hotspot; other protocols read it from the bitmap cache.
		if (protocol == DeskProtocol.SSH || protocol == DeskProtocol.TELNET) {
			Rectangle dirtyRgn = sshRenderer.getDirtyRegion();
			cursorInfo.cursor = sshRenderer.getImage();
			cursorInfo.cursorX = dirtyRgn.x;
			cursorInfo.cursorY = dirtyRgn.y;
			cursorInfo.cursorHotspotX = 0;
			cursorInfo.cursorHotspotY = 0;

			return cursorInfo;
		}
		return bitmapCache.getCursorInfo();
	}

	/* Terminal support end */

	public DeskProtocol getProtocol() {
		return protocol;
	}

	public void moveCursor(int x, int y) {
		// These surface calls need a prior resize, since surface is null until then.
		surface.moveTo(x, y);
	}

	public void flushSurface() {
		surface.flush();
	}

	public void drawSurfaceRegion(int x, int y, int w, int h) {
		surface.clearRect(x, y, w, h);
	}

	public void disposeSurface() {
		surface.dispose();
	}
}
