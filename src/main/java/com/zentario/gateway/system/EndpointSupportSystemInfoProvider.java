package com.zentario.gateway.system;

import com.zentario.common.util.StringUtil;
import com.zentario.gateway.Env;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

/**
 * Keeps the host identifier and the server's backup endpoints in conf/endpoint.properties, so a
 * registered gateway reconnects after a restart.
 */
public abstract class EndpointSupportSystemInfoProvider extends SystemInfoProvider {

	private static final String IDENTIFIER = "identifier";
	private static final String ENDPOINTS = "endpoints";

	private synchronized Properties load() {
		Properties props = new Properties();
		File file = getFile();
		if (file.exists()) {
			try (InputStream in = new FileInputStream(file)) {
				props.load(in);
			} catch (Exception e) {
				throw new RuntimeException("read " + file + " fail", e);
			}
		}
		return props;
	}

	private synchronized void save(String key, String value) {
		Properties props = load();
		if (value == null) {
			props.remove(key);
		} else {
			props.setProperty(key, value);
		}
		File file = getFile();
		file.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(file)) {
			props.store(out, null);
		} catch (Exception e) {
			throw new RuntimeException("write " + file + " fail", e);
		}
	}

	private File getFile() {
		return Env.getRelative("conf/endpoint.properties");
	}

	public String getHostIdentifier() {
		return load().getProperty(IDENTIFIER);
	}

	public void setHostIdentifier(String identifier) {
		save(IDENTIFIER, identifier);
	}

	public List<String> getBackupEndpoints() {
		String endpoints = load().getProperty(ENDPOINTS);
		if (StringUtil.isEmpty(endpoints)) {
			return new ArrayList<>();
		}
		return new ArrayList<>(Arrays.asList(endpoints.split(",")));
	}

	public void saveBackupEndpoints(List<String> endpoints) {
		save(ENDPOINTS, endpoints == null ? null : String.join(",", endpoints));
	}
}
