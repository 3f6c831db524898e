package com.zentario.desktop.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Array;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * @ClassName JsonUtils
 * @Description JSON工具类
 */
public final class JsonUtils {

    private JsonUtils() {

    }

    /**
     * Dates are written and read in this pattern by every method using GSON; parseStringMap uses a
     * default Gson instead.
     */
    public static final Gson GSON = new GsonBuilder().setDateFormat("EEE, dd MMM yyyy HH:mm:ss Z").create();

    /**
     * 解析为key-value键值对集合
     *
     * @param json json串
     * @return key-value键值对
     */
    public static HashMap<String, String> parseStringMap(String json) {
        // Start with an empty map so a parse exception still returns a map. Gson returns null for
        // null or empty input, so the result can still be null.
        HashMap<String, String> info = new HashMap<>();
        try {
            Gson gson = new Gson();
            Type type = new TypeToken<HashMap<String, String>>() {
            }.getType();
            info = gson.fromJson(json, type);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return info;
    }

    /**
     * 解析为key-value键值对集合
     *
     * @param json json串
     * @return key-value键值对
     */
    public static HashMap<String, Object> parseObjectMap(String json) {
        HashMap<String, Object> info = new HashMap<>();
        try {
            Type type = new TypeToken<HashMap<String, Object>>() {
            }.getType();
            // Numbers held as Object come back as Double by Gson default, e.g. {"n":1} gives 1.0.
            info = GSON.fromJson(json, type);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return info;
    }

    /**
     * 将对象编码为json
     *
     * @param object 对象
     * @return json串
     */
    public static String toJson(Object object) {
        return GSON.toJson(object);
    }

    /**
     * 特殊字符转义
     *
     * @param oldStr 原字符串
     * @return 新字符串
     */
    public static String escapeBackslashes(String oldStr) {
        // Null and empty input are returned unchanged.
        if (!StringUtils.isEmpty(oldStr)) {
            // The pattern is a regex for one backslash and the replacement writes two, so a\b
            // becomes a\\b.
            return oldStr.replaceAll("\\\\", "\\\\\\\\");
        } else {
            return oldStr;
        }
    }

    /**
     * json转为指定类对象，为空则返回 null
     *
     * @param json json串
     * @param type 对象类型
     * @param <T>  对象类
     * @return json串解析后的型对象
     */
    public static <T> T fromJsonOrNull(String json, Class<T> type) {
        // Empty input gives null without parsing. Malformed JSON throws from Gson, unlike
        // parseStringMap, which catches it.
        if (StringUtils2.isEmpty(json)) {
            return null;
        }
        return GSON.fromJson(json, type);
    }

    /**
     * json转为指定类对象，为空则返回 null
     *
     * @param json json串
     * @param type 对象类型
     * @param <T>  对象类
     * @return json串解析后的型对象
     */
    public static <T> T fromJsonOrNull(String json, Type type) {
        if (StringUtils2.isEmpty(json)) {
            return null;
        }
        return GSON.fromJson(json, type);
    }

    /**
     * json转为指定类对象数组
     *
     * @param json  json串
     * @param clazz 对象类
     * @param <T>   对象类型
     * @return T 数组
     */
    @SuppressWarnings("unchecked")
    public static <T> T[] fromJsonArray(String json, Class<T> clazz) {
        // A zero-length array of clazz supplies the T[] class that Gson needs for the element
        // type.
        return (T[]) GSON.fromJson(json, Array.newInstance(clazz, 0).getClass());
    }

    /**
     * json转为指定类对象
     *
     * @param json json串
     * @param type 对象类型
     * @param <T>  对象类
     * @return json串解析后的对象
     */
    public static <T> T fromJsonRaw(String json, Class<T> type) {
        return GSON.fromJson(json, type);
    }


    /**
     * 解析为Map
     *
     * @param jsonString 要解析的json字符串
     * @return 解析结果Map
     */
    public static Map<String, Object> parseMap(String jsonString) {
        // Empty input gives an empty map rather than null.
        if (StringUtils2.isEmpty(jsonString)) {
            return new HashMap<>(0);
        }

        Map<String, Object> result = null;
        result = GSON.fromJson(jsonString, new TypeToken<Map<String, Object>>() {
        }.getType());
        return result;
    }

    /**
     * 将值编码成json串
     *
     * @param value 需要编码的值
     * @return json串
     */
    public static String toJsonValue(Object value) {
        return GSON.toJson(value);
    }

    /**
     * 将值编码成json串
     *
     * @param src     需要编码的值
     * @param typeOfSrc 类型
     * @return json串
     */
    public static String toJson(Object src, Type typeOfSrc) {
        return GSON.toJson(src, typeOfSrc);
    }
}
