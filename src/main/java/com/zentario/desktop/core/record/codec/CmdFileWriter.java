package com.zentario.desktop.core.record.codec;

import com.zentario.desktop.api.record.codec.CmdFileHeader;
import com.zentario.desktop.api.record.codec.CmdSummaryInfo;
import com.zentario.desktop.io.DataWriter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Writes the two framing parts of a command file. The header is int HEADER_FLAG, int length and
 * the fields (version first). The summary, written after the last record, is int SUMMARY_FLAG,
 * int index count, int command count, per index long offset, int start index, int count, and ends
 * with the long position where the summary starts and int END_FLAG, so a reader finds it from the
 * end of the file.
 */
public class CmdFileWriter {
	public static final int HEADER_FLAG = 0x5A434D44;
	/**
	 * Its first byte is 0, which is no record type, so a scan of the records stops there.
	 */
	public static final int SUMMARY_FLAG = 0x00C3D2E1;
	public static final int END_FLAG = 0x434D4445;

	private CmdFileWriter() {
	}

	public static void writeFileHeader(DataWriter out, CmdFileHeader header) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		DataWriter w = new DataWriter(body);
		w.writeUTF(header.getVersion());
		w.writeUTF(text(header.getUuid()));
		w.writeLong(header.getCreateTime());
		w.writeUTF(text(header.getEventFile()));
		w.writeUTF(text(header.getConsumerUuid()));
		w.writeInt(header.getRecordType());
		w.writeInt(header.getSessionId());
		w.writeUTF(header.getProtocol() != null ? header.getProtocol().value() : "");
		w.writeUTF(text(header.getScreenResolution()));
		w.flush();
		out.writeInt(HEADER_FLAG);
		out.writeInt(body.size());
		body.writeTo(out);
	}

	/**
	 * summaryOffset is the file position the summary is written at.
	 */
	public static void writeSummary(DataWriter out, long summaryOffset, CmdSummaryInfo summary) throws IOException {
		out.writeInt(SUMMARY_FLAG);
		out.writeInt(summary.indexCount);
		out.writeInt(summary.cmdIndex);
		for (CommandIndexInfo index : summary.indexList) {
			out.writeLong(index.offset);
			out.writeInt(index.startIndex);
			out.writeInt(index.cmdCount);
		}
		out.writeLong(summaryOffset);
		out.writeInt(END_FLAG);
	}

	private static String text(String s) {
		return s != null ? s : "";
	}
}
