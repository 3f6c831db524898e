/*
 * Callback pair for a recording: onCreate builds RecordParams from a CloudCache, and onClose
 * receives a cache together with a RecordParams.
 */
package com.zentario.desktop.api.consumer;

import com.zentario.desktop.api.cache.CloudCache;
import com.zentario.desktop.api.constant.DeskProtocol;

public interface RecordListener {
    /**
     * Mutable holder with public fields and no constructor, so any field left unset stays null or
     * zero.
     */
    public class RecordParams {
        public String recordFile;
        public String metaFile;
        public int dbId;
        public int sessionId;
        public long startTime;
        public DeskProtocol protocol;
    }

    RecordParams onCreate(CloudCache cloudCache);
    void onClose(CloudCache cloudCache, RecordParams params);
}
