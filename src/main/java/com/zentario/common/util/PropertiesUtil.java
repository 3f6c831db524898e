package com.zentario.common.util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Changes values in a properties file (UTF-8) in place: lines of other keys and comments stay as
 * they are, keys not yet in the file are added at its end.
 */
public class PropertiesUtil {

	private PropertiesUtil() {
	}

	public static void updateProperties(String path, String key, String value) throws IOException {
		updateProperties(path, Collections.<String, Object>singletonMap(key, value));
	}

	public static void updateProperties(String path, Map<String, Object> properties) throws IOException {
		File file = new File(path);
		List<String> lines = file.exists() ? Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)
				: new ArrayList<String>();
		Map<String, Object> pending = new LinkedHashMap<String, Object>(properties);
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < lines.size(); i++) {
			String line = lines.get(i);
			String key = keyOf(line);
			if (key != null && pending.containsKey(key)) {
				out.add(escape(key, true) + "=" + escape(String.valueOf(pending.remove(key)), false));
				// drop continuation lines of the old value
				while (endsWithContinuation(line) && i + 1 < lines.size()) {
					line = lines.get(++i);
				}
			} else {
				out.add(line);
			}
		}
		for (Map.Entry<String, Object> e : pending.entrySet()) {
			out.add(escape(e.getKey(), true) + "=" + escape(String.valueOf(e.getValue()), false));
		}
		Files.write(file.toPath(), out, StandardCharsets.UTF_8);
	}

	/**
	 * The key of a "key=value" line, or null for blank and comment lines.
	 */
	private static String keyOf(String line) {
		String s = line.trim();
		if (s.isEmpty() || s.startsWith("#") || s.startsWith("!")) {
			return null;
		}
		StringBuilder key = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '\\' && i + 1 < s.length()) {
				key.append(s.charAt(++i));
			} else if (c == '=' || c == ':' || Character.isWhitespace(c)) {
				break;
			} else {
				key.append(c);
			}
		}
		return key.toString();
	}

	private static boolean endsWithContinuation(String line) {
		int n = 0;
		for (int i = line.length() - 1; i >= 0 && line.charAt(i) == '\\'; i--) {
			n++;
		}
		return n % 2 == 1;
	}

	private static String escape(String s, boolean isKey) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '\\':
				sb.append("\\\\");
				break;
			case '\n':
				sb.append("\\n");
				break;
			case '\r':
				sb.append("\\r");
				break;
			case '\t':
				sb.append("\\t");
				break;
			case '=':
			case ':':
			case '#':
			case '!':
				if (isKey) {
					sb.append('\\');
				}
				sb.append(c);
				break;
			case ' ':
				if (isKey || i == 0) {
					sb.append('\\');
				}
				sb.append(c);
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}
}
