package com.zentario.desktop.api.record.codec;

import com.zentario.desktop.api.record.CommandStore;
import com.zentario.desktop.api.record.KeyFrameGenerator;
import com.zentario.desktop.api.vo.DeskCommandHis;
import com.zentario.files.CloudFile;

import java.io.IOException;
import java.util.List;

/**
 * Reads a record meta file: its key frames and the command history.
 */
public interface RecordMetaParser extends RecordCodecProvider {

	String TYPE_NAME = "RecordMetaParser";

	void open(CloudFile file, CommandStore store) throws IOException, RecordCodecException;

	void close();

	int getKeyFrameCount();

	KeyFrameGenerator.KeyFrame getKeyFrame(int index) throws IOException, RecordCodecException;

	KeyFrameGenerator.KeyFrame findKeyFrameBeforeTimeMs(long time) throws IOException, RecordCodecException;

	KeyFrameGenerator.KeyFrame findKeyFrameBeforeCmdIndex(int index) throws IOException, RecordCodecException;

	List<DeskCommandHis> getCommandHisList();

	List<KeyFrameInfo> getKeyFrameInfos();

	KeyFrameInfo getKeyFrameInfo(int index);

	long getFileSize() throws IOException;

	MetaFileHeader getHeader();
}
