/*
 * A message with a one-byte request type and a map of string-keyed attribute values; the constants
 * list the request type codes and the attribute keys used with it. The typed getters accept any
 * stored Number and throw for anything else, including a missing key. The attribute map is a plain
 * HashMap with no synchronization.
 */
package com.zentario.desktop.disk;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * 请求消息信息
 *
 */
public class RequestMessage {

    /**
     * Each constant's number is the decimal form of its hex value; for example, CODE_38 is 0x26 =
     * 38. DiskFileTransfer uses CODE_38 and AgentSessionDisk uses CODE_39.
     */
    public final static byte CODE_16 = 0x10;
    public final static byte CODE_17 = 0x11;
    public final static byte CODE_18 = 0x12;
    public final static byte CODE_19 = 0x13;
    public final static byte CODE_20 = 0x14;
    public final static byte CODE_21 = 0x15;
    public final static byte CODE_22 = 0x16;

    public final static byte CODE_32 = 0x20;
    public final static byte CODE_33 = 0x21;
    public final static byte CODE_34 = 0x22;
    public final static byte CODE_35 = 0x23;
    public final static byte CODE_36 = 0x24;
    public static final byte CODE_37 = 0x25;
    public final static byte CODE_38 = 0x26;
    public final static byte CODE_39 = 0x27;

    public final static byte CODE_40 = 0x28;
    public final static byte CODE_41 = 0x29;
    public final static byte CODE_42 = 0x2A;

    public static final String VERSIONS_KEY = "versions";

    public static final String RDP_SCAN_CODE_EVENT_KEY = "rdp_scan_code_event";
    public static final String RDP_KEY_EVENT_KEY = "rdp_key_event";
    public static final String VNC_KEY_EVENT_KEY = "vnc_key_event";
    public static final String POINTER_EVENT_KEY = "pointer_evt";

    public static final String CLIPBOARD_KEY = "clipboard";

    /**
     * Has the same string as CLIPBOARD_KEY, so both keys read and write the same attribute entry.
     */
    public static final String CLIPBOARD_DATA_KEY = "clipboard";

    public static final String DEVICE_DATA_KEY = "deviceData";

    public static final String FILE_TRANS_REQUEST_KEY = "file_trans_request";
    public static final String FILE_TRANS_DATA_KEY = "file_trans_data";
    public static final String CLIENT_CONFIG_KEY = "client_config";
    public static final String COMMAND_PERMIT_KEY = "command_permit";
    public static final String BUFFER_SIZE_KEY = "buffer_size";
    public static final String TRANS_ENVIRONMENT_KEY = "trans_environment";
    public static final String FETCH_TIME_KEY = "fetch_time";
    public static final String FETCH_ACCEPT_TIME_KEY = "fetch_accept_time";

    public static final String IMAGE_QUALITY_KEY = "image_quality";

    public static final String BATCH_CMD_INDEX_KEY = "batch_cmd_index";
    public static final String BATCH_DATA_LEN_KEY = "batch_data_len";
    public static final String BATCH_NETWORK_TIME_KEY = "batch_network_time";
    public static final String BATCH_RENDER_TIME_KEY = "batch_render_time";

    private byte requestType;

    /**
     * Values of any type may be stored here; the typed getters convert them only when they are
     * read.
     */
    private Map<String, Object> attributes = new HashMap<String, Object>();

    /**
     * @return the requestType
     */
    public byte getRequestType() {
        return requestType;
    }

    /**
     * @param requestType the requestType to set
     */
    public void setRequestType(byte requestType) {
        this.requestType = requestType;
    }

    public Object getAttribute(String key) {
        return this.attributes.get(key);
    }

    /**
     * 获取int类型的属性值，如果该属性不是数字则抛出IllegalArgumentException
     */
    public int getIntAttribute(String key) {
        // Narrows through Number.intValue: a Long 4294967297 gives 1 and a Double 2.9 gives 2. A
        // missing key yields null and throws with "value:null".
        Object value = this.attributes.get(key);
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        throw new IllegalArgumentException("convert value to int failed, value:" + value);
    }

    public long getLongAttribute(String key) {
        // Applies the same rule through longValue; a Double 2.9 gives 2, and a non-number or
        // missing value throws IllegalArgumentException.
        Object value = this.attributes.get(key);
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        throw new IllegalArgumentException("convert value to long failed, value:" + value);
    }

    public Object setAttribute(String key, Object value) {
        // Returns the value previously stored under the key, or null if there was none.
        return this.attributes.put(key, value);
    }

    public Set<Map.Entry<String, Object>> getAttributes() {
        // Returns the HashMap's live entry-set view, so removing entries through it changes this
        // message.
        return this.attributes.entrySet();
    }
}
