package com.zentario.common.util;

import com.zentario.common.util.impl.DictMapImpl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Settings read from a properties file (UTF-8), with the typed getters of Dict. One instance is
 * kept per file; a relative path is taken from the user dir set by setUserDir, else from the
 * working directory. A missing file gives empty settings.
 */
public class AdvancedProperties extends DictMapImpl {

	private static final Logger log = LoggerFactory.getLogger(AdvancedProperties.class);

	private static final Map<String, AdvancedProperties> instances = new HashMap<String, AdvancedProperties>();

	private static volatile String userDir;

	private File file;

	@SuppressWarnings({ "rawtypes", "unchecked" })
	public AdvancedProperties(Map props) {
		super(props);
	}

	/**
	 * The folder relative settings paths are resolved against.
	 */
	public static void setUserDir(String dir) {
		userDir = dir;
	}

	/**
	 * The settings of the file at path, loaded on first use.
	 */
	public static synchronized AdvancedProperties getInstance(String path) {
		File file = resolve(path);
		String key = file.getAbsolutePath();
		AdvancedProperties props = instances.get(key);
		if (props == null) {
			props = new AdvancedProperties(load(file));
			props.file = file;
			instances.put(key, props);
		}
		return props;
	}

	/**
	 * Reads every loaded file again; instances already handed out see the new values.
	 */
	public static synchronized void reloadAll() {
		for (AdvancedProperties props : instances.values()) {
			props.map = load(props.file);
		}
	}

	private static File resolve(String path) {
		File file = new File(path);
		if (!file.isAbsolute() && userDir != null) {
			file = new File(userDir, path);
		}
		return file;
	}

	private static Map<String, Object> load(File file) {
		Map<String, Object> map = new HashMap<String, Object>();
		if (!file.isFile()) {
			log.warn("properties file {} not found", file);
			return map;
		}
		Properties properties = new Properties();
		try (InputStream in = Files.newInputStream(file.toPath());
				Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
			properties.load(reader);
		} catch (IOException e) {
			log.error("error loading properties file {}", file, e);
		}
		for (String name : properties.stringPropertyNames()) {
			map.put(name, properties.getProperty(name));
		}
		return map;
	}

	/**
	 * The value, or defaultValue when it is absent.
	 */
	public String getAsString(String key, String defaultValue) {
		String v = getAsString(key);
		return v != null ? v : defaultValue;
	}
}
