package com.zentario.desktop.api.record.codec;

import com.zentario.desktop.core.record.codec.CmdFileParserV1;
import com.zentario.desktop.core.record.codec.CodecProviderRegistry;
import com.zentario.desktop.core.record.codec.CodecRegistry;
import com.zentario.desktop.core.record.codec.RecordCodec;
import com.zentario.files.CloudFile;

import java.io.IOException;

/**
 * Picks the codec for a record file by the version written in the file's header.
 */
public class RecordCodecProviderFactory {
	private static final CodecRegistry registry = new CodecProviderRegistry();

	private RecordCodecProviderFactory() {
	}

	public static CmdFileParser getCmdFileParser(CloudFile cmdFile) throws IOException, RecordCodecException {
		String version = CmdFileParserV1.readFileHeader(cmdFile).getVersion();
		return require(registry.newCmdFileParser(version), version);
	}

	public static RecordMetaParser getRecordMetaParser(CloudFile metaFile) throws IOException, RecordCodecException {
		String version = RecordCodec.readHeader(metaFile).getVersion();
		return require(registry.newRecordMetaParser(version), version);
	}

	/**
	 * The builder that reads the given command file.
	 */
	public static RecordMetaBuilder getMetaBuilder(CloudFile cmdFile) throws IOException, RecordCodecException {
		return getMetaBuilderByVersion(CmdFileParserV1.readFileHeader(cmdFile).getVersion());
	}

	public static RecordMetaBuilder getMetaBuilderByVersion(String cmdFileVersion) throws RecordCodecException {
		return require(registry.newRecordMetaBuilder(cmdFileVersion), cmdFileVersion);
	}

	private static <T> T require(T codec, String version) throws RecordCodecException {
		if (codec == null) {
			throw new RecordCodecException("unsupported record file version: " + version, "不兼容此录像文件版本");
		}
		return codec;
	}
}
