package com.zentario.desktop.core.record.codec;

/**
 * Where a record of a command file starts, and which commands it holds: cmdCount commands
 * numbered from startIndex.
 */
public class CommandIndexInfo {
	public long offset;
	public int startIndex;
	public int cmdCount;

	public CommandIndexInfo(long offset, int startIndex, int cmdCount) {
		this.offset = offset;
		this.startIndex = startIndex;
		this.cmdCount = cmdCount;
	}
}
