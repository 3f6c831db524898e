/*
 * Names nine consumer limit settings, each constant holding the lower-camel key string that
 * value() returns.
 */
package com.zentario.desktop.consumer;

/**
 * Available consumer properties under the "consumer." prefix.
 */
public enum ConsumerProperty {

    MAX_CMD_FEED_DELAY_TIME("maxCmdFeedDelayTime"),
    MAX_REGION_CMD_LIFE_TIME("maxRegionCmdLifeTime"),
    MIN_REGION_CMD_LIFE_TIME("minRegionCmdLifeTime"),
    MAX_CMD_FEED_DATA_LEN("maxCmdFeedDataLen"),
    MAX_CMD_FEED_RDP_TEXT_DATA_LEN("maxCmdFeedRdpTextDataLen"),
    MAX_CMD_FEED_RDP_BITMAP_DATA_LEN("maxCmdFeedRdpBitmapDataLen"),
    MAX_SEND_BYTES("maxSendBytes"),
    MAX_SERVER_QUEUE("maxServerQueue"),
    MAX_SEND_RATE("maxSendRate");

    private final String value;

    ConsumerProperty(String value) {
        this.value = value;
    }

    /**
     * Returns the bare key with no prefix attached; the full property name is the prefix followed
     * by this string.
     */
    public String value() {
        return value;
    }
}
