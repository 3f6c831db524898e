package com.zentario.common.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;
import com.google.gson.reflect.TypeToken;

import java.util.List;
import java.util.Map;

/**
 * JSON conversion with gson. Numbers read into maps and lists are Long when integral, else
 * Double.
 */
public class JsonUtil {

	private static final Gson GSON = new GsonBuilder()
			.setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE)
			.disableHtmlEscaping()
			.create();

	private JsonUtil() {
	}

	public static String toJson(Object obj) {
		return GSON.toJson(obj);
	}

	public static <T> T fromJson(String json, Class<T> clazz) {
		return GSON.fromJson(json, clazz);
	}

	@SuppressWarnings("rawtypes")
	public static List fromJsonAsList(String json) {
		return GSON.fromJson(json, List.class);
	}

	/**
	 * Builds an object of the class from a map of its fields.
	 */
	public static <T> T fromJsonMap(Map<String, ?> map, Class<T> clazz) {
		return GSON.fromJson(GSON.toJsonTree(map), clazz);
	}

	/**
	 * The fields of an object as a map (through its JSON form).
	 */
	public static Map<String, Object> convertAsMap(Object obj) {
		return GSON.fromJson(GSON.toJsonTree(obj), new TypeToken<Map<String, Object>>() {
		}.getType());
	}
}
