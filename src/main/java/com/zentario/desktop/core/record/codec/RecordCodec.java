package com.zentario.desktop.core.record.codec;

import com.zentario.desktop.api.cmd.Command;
import com.zentario.desktop.api.constant.DeskProtocol;
import com.zentario.desktop.api.record.CommandStore;
import com.zentario.desktop.api.record.codec.KeyFrameInfo;
import com.zentario.desktop.api.record.codec.MetaFileHeader;
import com.zentario.desktop.api.record.codec.RecordCodecException;
import com.zentario.desktop.api.record.renderer.CommandRenderer;
import com.zentario.desktop.api.vo.DeskCommandHis;
import com.zentario.desktop.cache.RenderCache.BitmapRecord;
import com.zentario.desktop.cache.RenderCache.CursorRecord;
import com.zentario.desktop.cache.RenderCache.RasterRecord;
import com.zentario.desktop.cache.RenderCache.Record;
import com.zentario.desktop.cache.RenderCacheImpl;
import com.zentario.desktop.command.BitmapCacheCommand;
import com.zentario.desktop.command.CursorCommand;
import com.zentario.desktop.command.FullBufferCommand;
import com.zentario.desktop.connection.session.BitmapData;
import com.zentario.desktop.connection.session.CachedFont;
import com.zentario.desktop.io.DataReader;
import com.zentario.desktop.io.DataWriter;
import com.zentario.desktop.keyframe.KeyFrameSource.CommandNode;
import com.zentario.desktop.keyframe.KeyFrameSource.KeyFrameImpl;
import com.zentario.desktop.keyframe.SshKeyFrameGenerator.SshKeyFrame;
import com.zentario.files.CloudFile;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * The parts of a record meta file. The header is int HEADER_FLAG, int length and the fields. Key
 * frames refer to the commands of the recording by index, so reading them needs its command
 * store; glyphs and pointer images are written out whole.
 */
public class RecordCodec {
	public static final int HEADER_FLAG = 0x5A4D4554;

	private static final int RECORD_BITMAP = 1;
	private static final int RECORD_RASTER = 2;
	private static final int RECORD_CURSOR = 4;

	private RecordCodec() {
	}

	public static void writeHeader(DataWriter out, MetaFileHeader header) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		DataWriter w = new DataWriter(body);
		w.writeUTF(header.getVersion());
		w.writeLong(header.getCreateTime());
		w.writeUTF(text(header.getKeyframeVersion()));
		w.writeUTF(text(header.getCmdAnalysisVersion()));
		w.flush();
		out.writeInt(HEADER_FLAG);
		out.writeInt(body.size());
		body.writeTo(out);
	}

	/**
	 * Reads the header at the start of the file and leaves the position after it.
	 */
	public static MetaFileHeader readHeader(CloudFile file) throws IOException, RecordCodecException {
		file.seek(0);
		if (file.getMeta().getSize() < 8 || file.readInt() != HEADER_FLAG) {
			throw new RecordCodecException("not a record meta file: " + file.getFilePath());
		}
		int len = file.readInt();
		if (len < 0 || len > file.getMeta().getSize() - 8) {
			throw new RecordCodecException("record meta file header is damaged");
		}
		byte[] body = new byte[len];
		file.readFully(body, 0, len);
		DataReader in = new DataReader(new ByteArrayInputStream(body));
		MetaFileHeader header = new MetaFileHeader();
		header.setVersion(in.readUTF());
		header.setCreateTime(in.readLong());
		header.setKeyframeVersion(orNull(in.readUTF()));
		header.setCmdAnalysisVersion(orNull(in.readUTF()));
		return header;
	}

	public static void writeKeyFrameInfos(List<KeyFrameInfo> infos, DataWriter out) throws IOException {
		out.writeInt(infos.size());
		for (KeyFrameInfo info : infos) {
			out.writeInt(info.frameId);
			out.writeLong(info.cmdIndex);
			out.writeLong(info.cmdTime);
			out.writeLong(info.offset);
			out.writeInt(info.width);
			out.writeInt(info.height);
		}
	}

	public static List<KeyFrameInfo> readKeyFrameInfos(DataReader in) throws IOException {
		int n = in.readInt();
		List<KeyFrameInfo> infos = new ArrayList<>(n);
		for (int i = 0; i < n; i++) {
			infos.add(new KeyFrameInfo(in.readInt(), in.readLong(), in.readLong(), in.readLong(), in.readInt(),
					in.readInt()));
		}
		return infos;
	}

	/**
	 * protocol and analysisVersion name the analyser that made the history; this format is the
	 * same for all of them.
	 */
	public static void writeCommandHistory(List<DeskCommandHis> list, OutputStream output, DeskProtocol protocol,
			String analysisVersion) throws IOException {
		DataWriter out = new DataWriter(output);
		out.writeInt(list.size());
		for (DeskCommandHis his : list) {
			out.writeLong(his.getCommandStartIndex());
			out.writeLong(his.getCommandIndex());
			out.writeLong(his.getCreateTime());
			out.writeUTF(text(his.getCommand()));
			out.writeInt(his.getType());
			out.writeUTF(text(his.getEnvString()));
			writeRect(out, his.getBounds());
			writeRect(out, his.getOcrBounds());
		}
		out.flush();
	}

	public static List<DeskCommandHis> readCommandHisList(DataReader in, DeskProtocol protocol, String analysisVersion)
			throws IOException {
		int n = in.readInt();
		List<DeskCommandHis> list = new ArrayList<>(n);
		for (int i = 0; i < n; i++) {
			long start = in.readLong();
			DeskCommandHis his = new DeskCommandHis(in.readLong(), in.readLong(), in.readUTF());
			his.setCommandStartIndex(start);
			his.setType(in.readInt());
			his.setEnvString(orNull(in.readUTF()));
			his.setBounds(readRect(in));
			his.setOcrBounds(readRect(in));
			list.add(his);
		}
		return list;
	}

	public static void writeRdpKeyFrame(KeyFrameImpl frame, OutputStream output) throws IOException {
		DataWriter out = new DataWriter(output);
		out.writeInt(frame.getId());
		out.writeLong(frame.getCmdIndex());
		out.writeLong(frame.getTime());
		out.writeInt(frame.getWidth());
		out.writeInt(frame.getHeight());
		List<CommandNode> nodes = frame.getNodes();
		out.writeInt(nodes != null ? nodes.size() : 0);
		if (nodes != null) {
			for (CommandNode node : nodes) {
				writeNode(out, node);
			}
		}
		BitmapData[][] tiles = frame.getTiles();
		out.writeInt(tiles != null ? tiles.length : 0);
		for (int i = 0; tiles != null && i < tiles.length; i++) {
			out.writeInt(tiles[i].length);
			for (int j = 0; j < tiles[i].length; j++) {
				if (tiles[i][j] != null) {
					out.writeInt(j);
					out.writeLong(tiles[i][j].getCommandIndex());
				}
			}
			out.writeInt(-1);
		}
		CachedFont[][] masks = frame.getMasks();
		out.writeInt(masks != null ? masks.length : 0);
		for (int i = 0; masks != null && i < masks.length; i++) {
			out.writeInt(masks[i].length);
			for (int j = 0; j < masks[i].length; j++) {
				CachedFont font = masks[i][j];
				if (font != null) {
					out.writeInt(j);
					out.writeShort(font.getWidth());
					out.writeShort(font.getHeight());
					out.writeInt(font.getPixels().length);
					out.write(font.getPixels());
					out.writeChar(font.getCharacter());
					out.writeInt(font.key);
					out.writeLong(font.commandIndex);
					out.writeInt(font.indexInCommand);
				}
			}
			out.writeInt(-1);
		}
		CursorRecord[] images = frame.getImages();
		out.writeInt(images != null ? images.length : 0);
		for (int i = 0; images != null && i < images.length; i++) {
			out.writeBoolean(images[i] != null);
			if (images[i] != null) {
				out.writeLong(images[i].commandIndex);
				out.writeInt(images[i].cursorId);
				writeImage(out, images[i].image);
			}
		}
		CommandRenderer.CursorInfo cursor = frame.getCursor();
		out.writeBoolean(cursor != null);
		if (cursor != null) {
			out.writeInt(cursor.cursorX);
			out.writeInt(cursor.cursorY);
			out.writeInt(cursor.cursorHotspotX);
			out.writeInt(cursor.cursorHotspotY);
			out.writeInt(cursor.cursorId);
			writeImage(out, cursor.cursor);
		}
		out.flush();
	}

	public static KeyFrameImpl readKeyFrame(DataReader in, CommandStore store) throws IOException, RecordCodecException {
		KeyFrameImpl frame = new KeyFrameImpl();
		frame.setFrameId(in.readInt());
		frame.setCmdIndex(in.readLong());
		frame.setTime(in.readLong());
		frame.setWidth(in.readInt());
		frame.setHeight(in.readInt());
		int n = in.readInt();
		List<CommandNode> nodes = new ArrayList<>(n);
		for (int i = 0; i < n; i++) {
			nodes.add(readNode(in, store));
		}
		frame.setNodes(nodes);
		BitmapData[][] tiles = new BitmapData[in.readInt()][];
		for (int i = 0; i < tiles.length; i++) {
			tiles[i] = new BitmapData[in.readInt()];
			for (int j = in.readInt(); j >= 0; j = in.readInt()) {
				tiles[i][j] = restoreBitmap(store, in.readLong());
			}
		}
		frame.setTiles(tiles);
		CachedFont[][] masks = new CachedFont[in.readInt()][];
		for (int i = 0; i < masks.length; i++) {
			masks[i] = new CachedFont[in.readInt()];
			for (int j = in.readInt(); j >= 0; j = in.readInt()) {
				int w = in.readShort();
				int h = in.readShort();
				byte[] bits = new byte[in.readInt()];
				in.readFully(bits);
				CachedFont font = new CachedFont(i, j, 0, 0, w, h, bits);
				font.setCharacter(in.readChar());
				font.key = in.readInt();
				font.commandIndex = in.readLong();
				font.indexInCommand = in.readInt();
				masks[i][j] = font;
			}
		}
		frame.setMasks(masks);
		CursorRecord[] images = new CursorRecord[in.readInt()];
		for (int i = 0; i < images.length; i++) {
			if (in.readBoolean()) {
				long cmdIndex = in.readLong();
				images[i] = new CursorRecord(cmdIndex, in.readInt(), readImage(in));
			}
		}
		frame.setImages(images);
		if (in.readBoolean()) {
			CommandRenderer.CursorInfo cursor = new CommandRenderer.CursorInfo();
			cursor.cursorX = in.readInt();
			cursor.cursorY = in.readInt();
			cursor.cursorHotspotX = in.readInt();
			cursor.cursorHotspotY = in.readInt();
			cursor.cursorId = in.readInt();
			cursor.cursor = readImage(in);
			frame.setCursor(cursor);
		}
		// the frame took its own references on the tiles
		for (BitmapData[] row : tiles) {
			for (BitmapData bitmap : row) {
				if (bitmap != null) {
					bitmap.release();
				}
			}
		}
		return frame;
	}

	public static void writeSshKeyFrame(SshKeyFrame frame, OutputStream output) throws IOException {
		DataWriter out = new DataWriter(output);
		out.writeInt(frame.getId());
		out.writeLong(frame.getCmdIndex());
		out.writeLong(frame.getTime());
		out.writeInt(frame.getRawHeight());
		out.writeInt(frame.getRawWidth());
		writeCommand(out, frame.getCellBuffer());
		writeCommand(out, frame.getColorTable());
		out.flush();
	}

	public static SshKeyFrame readSshKeyFrame(DataReader in, CommandStore store) throws IOException {
		SshKeyFrame frame = new SshKeyFrame();
		frame.setId(in.readInt());
		frame.setCmdIndex(in.readLong());
		frame.setTime(in.readLong());
		frame.setHeight(in.readInt());
		frame.setWidth(in.readInt());
		byte[] buffer = readBytes(in);
		if (buffer != null) {
			frame.setCellBuffer(new FullBufferCommand(buffer, buffer.length, null, 0));
		}
		byte[] cursor = readBytes(in);
		if (cursor != null) {
			frame.setColorTable(new CursorCommand(cursor, cursor.length, null, 0));
		}
		return frame;
	}

	/**
	 * A node: command index, flags, clip, offset, hidden, its bindings and its parent.
	 */
	private static void writeNode(DataWriter out, CommandNode node) throws IOException {
		out.writeLong(node.command != null ? node.command.getIndex() : -1);
		out.writeInt(node.flags);
		out.writeInt(node.clipLeft);
		out.writeInt(node.clipTop);
		out.writeInt(node.clipRight);
		out.writeInt(node.clipBottom);
		out.writeInt(node.offsetX);
		out.writeInt(node.offsetY);
		out.writeBoolean(node.hidden);
		List<Record> bindings = node.getBindings();
		out.writeInt(bindings != null ? bindings.size() : -1);
		for (int i = 0; bindings != null && i < bindings.size(); i++) {
			Record r = bindings.get(i);
			if (r instanceof BitmapRecord) {
				BitmapRecord b = (BitmapRecord) r;
				out.writeByte(RECORD_BITMAP);
				out.writeInt(b.key);
				out.writeLong(b.commandIndex);
				out.writeInt(b.cacheIndex);
				out.writeInt(b.slotIndex);
			} else if (r instanceof RasterRecord) {
				RasterRecord rr = (RasterRecord) r;
				out.writeByte(RECORD_RASTER);
				out.writeInt(rr.key);
				out.writeLong(rr.commandIndex);
				out.writeInt(rr.slot);
				out.writeInt(rr.cacheIndex);
				out.writeInt(rr.rasterIndex);
			} else {
				CursorRecord c = (CursorRecord) r;
				out.writeByte(RECORD_CURSOR);
				out.writeLong(c.commandIndex);
				out.writeInt(c.cursorId);
				writeImage(out, c.image);
			}
		}
		out.writeBoolean(node.getParent() != null);
		if (node.getParent() != null) {
			writeNode(out, node.getParent());
		}
	}

	private static CommandNode readNode(DataReader in, CommandStore store) throws IOException, RecordCodecException {
		long cmdIndex = in.readLong();
		int flags = in.readInt();
		Command command = cmdIndex >= 0 && store != null ? store.getCommand((int) cmdIndex) : null;
		CommandNode node = new CommandNode(command, in.readInt(), in.readInt(), in.readInt(), in.readInt());
		node.offsetX = in.readInt();
		node.offsetY = in.readInt();
		node.hidden = in.readBoolean();
		int n = in.readInt();
		if (n >= 0) {
			List<Record> bindings = new ArrayList<>(n);
			for (int i = 0; i < n; i++) {
				int type = in.readByte();
				if (type == RECORD_BITMAP) {
					int key = in.readInt();
					long index = in.readLong();
					BitmapRecord b = new BitmapRecord(key, index, in.readInt(), in.readInt(), null);
					BitmapData bitmap = restoreBitmap(store, index);
					b.setBitmap(bitmap);
					if (bitmap != null) {
						bitmap.release();
					}
					bindings.add(b);
				} else if (type == RECORD_RASTER) {
					bindings.add(new RasterRecord(in.readInt(), in.readLong(), in.readInt(), in.readInt(), in.readInt(),
							null));
				} else {
					long index = in.readLong();
					bindings.add(new CursorRecord(index, in.readInt(), readImage(in)));
				}
			}
			node.setBindings(bindings);
		}
		if (in.readBoolean()) {
			node.setParent(readNode(in, store));
		}
		node.flags = flags;
		return node;
	}

	/**
	 * The bitmap stored by the command at the index, with one reference for the caller.
	 */
	private static BitmapData restoreBitmap(CommandStore store, long cmdIndex) throws IOException, RecordCodecException {
		if (store == null) {
			return null;
		}
		Command command = store.getCommand((int) cmdIndex);
		BitmapData bitmap = command instanceof BitmapCacheCommand ? ((BitmapCacheCommand) command).getBitmap() : null;
		if (bitmap == null || bitmap.getData() == null) {
			bitmap = RenderCacheImpl.readBitmap(command);
		}
		if (bitmap != null) {
			bitmap.addReference();
		}
		return bitmap;
	}

	private static void writeCommand(DataWriter out, Command command) throws IOException {
		if (command == null) {
			out.writeInt(-1);
		} else {
			out.writeInt(command.getDataLen());
			out.write(command.getDataBuffer(), 0, command.getDataLen());
		}
	}

	private static byte[] readBytes(DataReader in) throws IOException {
		int len = in.readInt();
		if (len < 0) {
			return null;
		}
		byte[] data = new byte[len];
		in.readFully(data);
		return data;
	}

	private static void writeImage(DataWriter out, BufferedImage image) throws IOException {
		if (image == null) {
			out.writeInt(-1);
		} else {
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			ImageIO.write(image, "png", png);
			out.writeInt(png.size());
			png.writeTo(out);
		}
	}

	private static BufferedImage readImage(DataReader in) throws IOException {
		byte[] png = readBytes(in);
		return png != null ? ImageIO.read(new ByteArrayInputStream(png)) : null;
	}

	private static void writeRect(DataWriter out, Rectangle r) throws IOException {
		out.writeBoolean(r != null);
		if (r != null) {
			out.writeInt(r.x);
			out.writeInt(r.y);
			out.writeInt(r.width);
			out.writeInt(r.height);
		}
	}

	private static Rectangle readRect(DataReader in) throws IOException {
		return in.readBoolean() ? new Rectangle(in.readInt(), in.readInt(), in.readInt(), in.readInt()) : null;
	}

	private static String text(String s) {
		return s != null ? s : "";
	}

	private static String orNull(String s) {
		return s.isEmpty() ? null : s;
	}
}
