package com.zentario.desktop.api.record;

/**
 * 录制异常类
 * 
 */
public class RecordException extends Exception {
    /**
     * 创建异常
     * 
     * @param message 异常描述
     */
    public RecordException(String message) {
        // Checked exception for recording and playback failures; RecordPlayer.open throws it.
        super(message);
    }

    /**
     * 创建异常并指定原因
     * 
     * @param message 异常描述
     * @param cause 导致此异常的原因
     */
    public RecordException(String message, Throwable cause) {
        super(message, cause);
    }
}
