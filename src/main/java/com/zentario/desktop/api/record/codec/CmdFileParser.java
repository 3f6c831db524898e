/*
 * Contract for reading recorded command files, registered as a codec provider under TYPE_NAME. A
 * parser is opened on a CloudFile, returns its header and a summary of command blocks, and reads
 * the commands of one indexed block at a time; rebuildSummaryInfo regenerates that summary.
 */
package com.zentario.desktop.api.record.codec;

import com.zentario.desktop.api.cmd.Command;
import com.zentario.desktop.core.record.codec.CommandIndexInfo;
import com.zentario.files.CloudFile;

import java.io.IOException;
import java.util.List;

public interface CmdFileParser  extends RecordCodecProvider {

	public static final String TYPE_NAME = "CmdFileParser";

	void open(CloudFile file) throws IOException, RecordCodecException;

	void close();

	List<Command>  readCommands(CommandIndexInfo indexInfo) throws IOException, RecordCodecException;

	CmdSummaryInfo getSummaryInfo();

	CmdFileHeader getHeader();

	long getFileSize() throws IOException;

	/**
	 * 重新生成摘要信息
	 *
	 * @throws IOException
	 * @throws RecordCodecException
	 */
	CmdSummaryInfo rebuildSummaryInfo() throws IOException, RecordCodecException;

}
