package com.zentario.desktop.core.record.codec;

import com.zentario.desktop.api.cmd.Command;
import com.zentario.desktop.api.constant.DeskProtocol;
import com.zentario.desktop.api.record.CommandRecorder;
import com.zentario.desktop.api.record.codec.CmdFileHeader;
import com.zentario.desktop.api.record.codec.CmdFileParser;
import com.zentario.desktop.api.record.codec.CmdSummaryInfo;
import com.zentario.desktop.api.record.codec.RecordCodecException;
import com.zentario.desktop.cache2.ByteArrayAllocator;
import com.zentario.desktop.command.RawDataCommand;
import com.zentario.desktop.io.DataReader;
import com.zentario.desktop.quantize.CommandParser;
import com.zentario.desktop.util.IoUtils;
import com.zentario.files.CloudFile;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

/**
 * Reads command files of version 1.0, as CmdFileRecorder writes them (see CmdFileWriter for the
 * header and summary). Record times are milliseconds after the header's create time.
 */
public class CmdFileParserV1 implements CmdFileParser {
	private static final String[] supportedVersions = { "1.0" };

	private CloudFile file;
	private CmdFileHeader header;
	private CmdSummaryInfo summary;
	private long recordsOffset;

	/**
	 * Reads the header at the start of the file.
	 */
	public static CmdFileHeader readFileHeader(CloudFile file) throws IOException, RecordCodecException {
		file.seek(0);
		if (file.getMeta().getSize() < 8 || file.readInt() != CmdFileWriter.HEADER_FLAG) {
			throw new RecordCodecException("not a command file: " + file.getFilePath());
		}
		int len = file.readInt();
		if (len < 0 || len > file.getMeta().getSize() - 8) {
			throw new RecordCodecException("command file header is damaged");
		}
		byte[] body = new byte[len];
		file.readFully(body, 0, len);
		DataReader in = new DataReader(new ByteArrayInputStream(body));
		CmdFileHeader header = new CmdFileHeader();
		header.setVersion(in.readUTF());
		header.setUuid(in.readUTF());
		header.setCreateTime(in.readLong());
		header.setEventFile(orNull(in.readUTF()));
		header.setConsumerUuid(orNull(in.readUTF()));
		header.setRecordType(in.readInt());
		header.setSessionId(in.readInt());
		String protocol = in.readUTF();
		header.setProtocol(protocol.isEmpty() ? null : DeskProtocol.byValue(protocol));
		header.setScreenResolution(orNull(in.readUTF()));
		return header;
	}

	@Override
	public String getType() {
		return TYPE_NAME;
	}

	@Override
	public String getName() {
		return "CmdFileParserV1";
	}

	@Override
	public String[] getSupportedVersions() {
		return supportedVersions;
	}

	/**
	 * Fails with RecordCodecException when the file has no summary, as after a crash; the header
	 * is read even then.
	 */
	@Override
	public synchronized void open(CloudFile file) throws IOException, RecordCodecException {
		this.file = file;
		this.header = readFileHeader(file);
		this.recordsOffset = file.getFilePointer();
		long size = file.getMeta().getSize();
		file.seek(size - 12);
		long summaryOffset = file.readLong();
		if (file.readInt() != CmdFileWriter.END_FLAG || summaryOffset < recordsOffset || summaryOffset > size - 24) {
			throw new RecordCodecException("command file has no summary: " + file.getFilePath());
		}
		file.seek(summaryOffset);
		if (file.readInt() != CmdFileWriter.SUMMARY_FLAG) {
			throw new RecordCodecException("command file summary is damaged: " + file.getFilePath());
		}
		int indexCount = file.readInt();
		file.readInt();
		CmdSummaryInfo info = new CmdSummaryInfo();
		for (int i = 0; i < indexCount; i++) {
			long offset = file.readLong();
			file.readInt();
			info.addIndex(offset, file.readInt());
		}
		this.summary = info;
	}

	@Override
	public synchronized void close() {
		IoUtils.closeQuietly(file);
	}

	@Override
	public synchronized List<Command> readCommands(CommandIndexInfo indexInfo) throws IOException, RecordCodecException {
		file.seek(indexInfo.offset);
		byte[] type = new byte[1];
		file.readFully(type, 0, 1);
		long time = header.getCreateTime() + file.readInt();
		List<Command> commands = new ArrayList<>(indexInfo.cmdCount);
		switch (type[0]) {
		case CommandRecorder.TYPE_COMMAND: {
			int metaLen = file.readInt24();
			byte[] meta = null;
			if (metaLen > 0) {
				meta = new byte[metaLen];
				file.readFully(meta, 0, metaLen);
			}
			int len = file.readInt24();
			byte[] data = ByteArrayAllocator.get(len);
			file.readFully(data, 0, len);
			Command cmd = CommandParser.createCommand(data, len, meta, metaLen);
			cmd.setCreateTime(time);
			commands.add(cmd);
			break;
		}
		case CommandRecorder.TYPE_PACKET: {
			int len = file.readInt();
			byte[] data = new byte[len];
			file.readFully(data, 0, len);
			// a packet is what went to the client; it stands for cmdCount entries of the index
			for (int i = 0; i < indexInfo.cmdCount; i++) {
				Command cmd = new RawDataCommand(data);
				cmd.setCreateTime(time);
				commands.add(cmd);
			}
			break;
		}
		case CommandRecorder.TYPE_COMPRESSED_COMMAND: {
			int count = file.readInt24();
			byte[] flag = new byte[1];
			file.readFully(flag, 0, 1);
			int len = file.readInt24();
			// one spare byte: raw inflate may ask for input past the end
			byte[] data = new byte[len + 1];
			file.readFully(data, 0, len);
			DataReader in = new DataReader(flag[0] != 0
					? new InflaterInputStream(new ByteArrayInputStream(data), new Inflater(true))
					: new ByteArrayInputStream(data, 0, len));
			try {
				for (int i = 0; i < count; i++) {
					long cmdTime = header.getCreateTime() + in.readInt();
					int cmdLen = in.readMedium();
					byte[] cmdData = ByteArrayAllocator.get(cmdLen);
					in.readFully(cmdData, 0, cmdLen);
					Command cmd = CommandParser.createCommand(cmdData, cmdLen, null, 0);
					cmd.setCreateTime(cmdTime);
					commands.add(cmd);
				}
			} finally {
				in.close();
			}
			break;
		}
		default:
			throw new RecordCodecException("unknown record type: " + type[0]);
		}
		return commands;
	}

	@Override
	public CmdSummaryInfo getSummaryInfo() {
		return summary;
	}

	@Override
	public CmdFileHeader getHeader() {
		return header;
	}

	@Override
	public long getFileSize() throws IOException {
		return file.getMeta().getSize();
	}

	/**
	 * Walks the records from the header on and indexes every one that is complete; it stops at the
	 * first record that is cut short or is no record.
	 */
	@Override
	public synchronized CmdSummaryInfo rebuildSummaryInfo() throws IOException, RecordCodecException {
		if (header == null) {
			header = readFileHeader(file);
			recordsOffset = file.getFilePointer();
		}
		long size = file.getMeta().getSize();
		CmdSummaryInfo info = new CmdSummaryInfo();
		long pos = recordsOffset;
		byte[] b = new byte[1];
		while (pos + 5 <= size) {
			file.seek(pos);
			file.readFully(b, 0, 1);
			file.readInt();
			long next;
			int count;
			if (b[0] == CommandRecorder.TYPE_COMMAND && pos + 8 <= size) {
				long metaEnd = pos + 8 + file.readInt24();
				if (metaEnd + 3 > size) {
					break;
				}
				file.seek(metaEnd);
				next = metaEnd + 3 + file.readInt24();
				count = 1;
			} else if (b[0] == CommandRecorder.TYPE_PACKET && pos + 9 <= size) {
				long ratioPos = pos + 9 + file.readInt();
				if (ratioPos + 4 > size) {
					break;
				}
				file.seek(ratioPos);
				float ratio = Float.intBitsToFloat(file.readInt());
				next = ratioPos + 20;
				count = ratio < 1f ? 1 : 1 + (int) ratio;
			} else if (b[0] == CommandRecorder.TYPE_COMPRESSED_COMMAND && pos + 12 <= size) {
				count = file.readInt24();
				file.seek(pos + 9);
				next = pos + 12 + file.readInt24();
			} else {
				break;
			}
			if (next > size) {
				break;
			}
			info.addIndex(pos, count);
			pos = next;
		}
		this.summary = info;
		return info;
	}

	private static String orNull(String s) {
		return s.isEmpty() ? null : s;
	}
}
