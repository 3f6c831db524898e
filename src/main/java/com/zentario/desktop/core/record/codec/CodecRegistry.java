package com.zentario.desktop.core.record.codec;

import com.zentario.desktop.api.record.codec.CmdFileParser;
import com.zentario.desktop.api.record.codec.RecordMetaBuilder;
import com.zentario.desktop.api.record.codec.RecordMetaParser;

/**
 * Hands out a new codec for a file version, or null when none handles it.
 */
public interface CodecRegistry {

	CmdFileParser newCmdFileParser(String version);

	RecordMetaParser newRecordMetaParser(String version);

	RecordMetaBuilder newRecordMetaBuilder(String version);
}
