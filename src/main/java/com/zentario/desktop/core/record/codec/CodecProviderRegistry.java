/*
 * Maps a "type_version" key to the class of each codec provider and creates a fresh provider
 * instance on every lookup. The constructor registers the three default providers, and
 * registration rejects any key that is already taken. Each factory method builds its key from a
 * fixed type prefix and instantiates the stored class through its no-arg constructor. It returns
 * null if the key is unknown, if instantiation throws, or if the instance does not implement the
 * requested interface.
 */
package com.zentario.desktop.core.record.codec;

import com.zentario.desktop.api.record.codec.CmdFileParser;
import com.zentario.desktop.api.record.codec.RecordCodecProvider;
import com.zentario.desktop.api.record.codec.RecordMetaBuilder;
import com.zentario.desktop.api.record.codec.RecordMetaParser;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CodecProviderRegistry implements CodecRegistry {
	private static final Logger logger = LoggerFactory.getLogger(CodecProviderRegistry.class);

	/**
	 * Classes rather than instances are stored, so every caller gets its own stateful provider;
	 * for example, type "RecordMetaBuilder" with version "1.0" is stored under
	 * "RecordMetaBuilder_1.0".
	 */
	private Map<String, Class<? extends RecordCodecProvider>> providers = new ConcurrentHashMap<String, Class<? extends RecordCodecProvider>>();

	public CodecProviderRegistry() {
		registerDefaultProviders();
	}

	protected void registerDefaultProviders() {
		registerProvider(new CmdFileParserV1());
		registerProvider(new RecordMetaParserImpl());
		registerProvider(new RecordMetaFileBuilder());
	}

	protected synchronized void registerProvider(RecordCodecProvider provider) {
		String type = provider.getType();
		String[] versions = provider.getSupportedVersions();
		for (String version : versions) {
			String key = type + "_" + version;
			// A duplicate aborts with IllegalStateException, but keys already added for this
			// provider's earlier versions stay registered.
			if (providers.get(key) != null) {
				throw new IllegalStateException("duplicate register provider: " + key);
			}

			providers.put(key, provider.getClass());
		}
	}

	@Override
	public CmdFileParser newCmdFileParser(String version) {
		String key = "CmdFileParser_" + version;
		try {
			// For an unregistered version get returns null and the call throws
			// NullPointerException, which the catch below logs and turns into a null result.
			RecordCodecProvider rcp = providers.get(key).newInstance();
			if (!(rcp instanceof CmdFileParser)) {
				return null;
			}
			return (CmdFileParser) rcp;
		} catch (Throwable e) {
			logger.error("find CmdFileParser failed, version: " + version, e);
			return null;
		}
	}

	@Override
	public RecordMetaParser newRecordMetaParser(String version) {
		String key = "RecordMetaParser_" + version;
		try {
			RecordCodecProvider rcp = providers.get(key).newInstance();
			if (!(rcp instanceof RecordMetaParser)) {
				return null;
			}
			return (RecordMetaParser) rcp;
		} catch (Throwable e) {
			logger.error("find RecordMetaParser failed, version: " + version, e);
			return null;
		}
	}

	@Override
	public RecordMetaBuilder newRecordMetaBuilder(String version) {
		String key = "RecordMetaBuilder_" + version;
		try {
			RecordCodecProvider rcp = providers.get(key).newInstance();
			if (!(rcp instanceof RecordMetaBuilder)) {
				return null;
			}
			return (RecordMetaBuilder) rcp;
		} catch (Throwable e) {
			logger.error("find RecordMetaBuilder failed, version: " + version, e);
			return null;
		}
	}

}
