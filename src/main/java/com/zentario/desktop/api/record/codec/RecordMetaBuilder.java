package com.zentario.desktop.api.record.codec;

import com.zentario.desktop.api.cmd.Command;
import com.zentario.desktop.api.constant.DeskProtocol;
import com.zentario.desktop.api.record.CommandStore;
import com.zentario.desktop.keyframe.KeyFrameFilter;

import java.io.IOException;

/**
 * Builds the meta file of a recording: key frames at intervals and the command history.
 */
public interface RecordMetaBuilder extends RecordCodecProvider {

	String TYPE_NAME = "RecordMetaBuilder";

	void init(String metaFilePath, String recordFilePath) throws RecordCodecException;

	void init(String metaFilePath, DeskProtocol deskProtocol) throws RecordCodecException;

	void init(String metaFilePath, CommandStore store) throws RecordCodecException;

	void processFile() throws RecordCodecException;

	void processCommand(Command cmd) throws IOException;

	void close();

	int getInterFrameMaxTime();

	void setInterFrameMaxTime(int time);

	int getInterFrameMaxDataLen();

	void setInterFrameMaxDataLen(int len);

	int getInterFrameMaxCmdCount();

	void setInterFrameMaxCmdCount(int count);

	int getInterFrameMinCmdCount();

	void setInterFrameMinCmdCount(int count);

	int getInterFrameMinDataLen();

	void setInterFrameMinDataLen(int len);

	int getInterFrameMinTime();

	void setInterFrameMinTime(int time);

	void setKeyFrameFilter(KeyFrameFilter filter);

	boolean isAnalyseDeskCommand();

	void setAnalyseDeskCommand(boolean b);

	int getKeyFrameCount();

	boolean isKeyFrameCompensatable();

	void setKeyFrameCompensatable(boolean b);
}
