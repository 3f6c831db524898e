/*
 * Signals invalid, incomplete or incompatible record files, using the message constants below. It
 * may also carry an errorId, which toString appends.
 */
package com.zentario.desktop.api.record.codec;

import com.zentario.desktop.util.StringUtils2;

public class RecordCodecException extends Exception {

    public static final String RECORD_CMD_INCOMPLETE = "录像指令文件不完整";
    public static final String RECORD_CMD_INVALID = "录像指令文件不合法";
    public static final String RECORD_CMD_UNSUPPOTED_VERSION = "不兼容此录像指令文件版本";
    public static final String RECORD_META_INCOMPLETE = "录像元信息文件不完整";
    public static final String RECORD_META_UNSUPPOTED_VERSION = "不兼容此录像元信息文件版本";
    public static final String RECORD_META_CREATE_FAILURE = "生成录像元信息文件失败";

    private String errorId;

    public RecordCodecException(String message) {
        super(message);
        // errorId is taken from the message only when the message starts with "record.", so the
        // Chinese constants leave errorId null.
        if (message.startsWith("record.")) {
            errorId = message;
        }
    }

    public RecordCodecException(String message, String errorId) {
        super(message);
        this.errorId = errorId;
    }

    public RecordCodecException(String message, Throwable cause) {
        super(message, cause);
    }

    public RecordCodecException(String message, Throwable cause, String errorId) {
        super(message, cause);
        this.errorId = errorId;
    }

    public String getErrorId() {
        return errorId;
    }

    @Override
    public String toString() {
        // Example: message "x" with errorId "record.y" prints the usual text followed by ",
        // errorId[record.y]".
        if(StringUtils2.isEmpty((CharSequence) errorId)) {
            return super.toString();
        }
        return super.toString() + ", errorId[" + errorId + "]";
    }
}
