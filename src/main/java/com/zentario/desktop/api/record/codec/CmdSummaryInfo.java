/*
 * Builds an index of command blocks as they are added. Each entry holds a block's file offset, its
 * starting command index and its count.
 */
package com.zentario.desktop.api.record.codec;

import com.zentario.desktop.core.record.codec.CommandIndexInfo;

import java.util.ArrayList;
import java.util.List;

public class CmdSummaryInfo {
	
	public int indexCount;
	public int cmdIndex;
	public List<CommandIndexInfo> indexList = new ArrayList<CommandIndexInfo>(10240);

	public void addIndex(long offset, int count) {
		CommandIndexInfo indexInfo = new CommandIndexInfo(offset, cmdIndex, count);
		indexList.add(indexInfo);
		
		indexCount++;
		// Running total: the next block starts where this block's cmdCount ends.
		cmdIndex += indexInfo.cmdCount;
	}
}
