/*
 * Holds nine consumer limits in mutable boxed Long fields that are filled through setters and read
 * back as primitive long through getters. Three getters are alternate views: pending bytes and
 * pending commands read the same fields as the send-bytes and server-queue getters, and input
 * speed is the only reader of maxSendRate. Each setter must be given a non-null value before its
 * getter runs, because unboxing a null Long throws NullPointerException.
 */
package com.zentario.desktop.core.consumer.config;

/**
 * Limits of one consumer, built by ConsumerConfigFactory from the "consumer." properties.
 * Pending bytes and commands are bounded by maxSendBytes and maxServerQueue, the input speed by
 * maxSendRate.
 */
public class ConsumerConfig {

    /**
     * Every field starts null, since nothing here assigns a default; a field stays null until its
     * setter is called.
     */
    private Long maxCmdFeedDelayTime;
    private Long maxRegionCmdLifeTime;
    private Long minRegionCmdLifeTime;
    private Long maxCmdFeedDataLen;
    private Long maxCmdFeedRdpTextDataLen;
    private Long maxCmdFeedRdpBitmapDataLen;
    private Long maxSendBytes;
    private Long maxServerQueue;
    private Long maxSendRate;

    public long getMaxCmdFeedDelayTime() {
        return maxCmdFeedDelayTime;
    }

    public long getMaxRegionCmdLifeTime() {
        return maxRegionCmdLifeTime;
    }

    public long getMinRegionCmdLifeTime() {
        return minRegionCmdLifeTime;
    }

    public long getMaxCmdFeedDataLen() {
        return maxCmdFeedDataLen;
    }

    public long getMaxCmdFeedRdpTextDataLen() {
        return maxCmdFeedRdpTextDataLen;
    }

    public long getMaxCmdFeedRdpBitmapDataLen() {
        return maxCmdFeedRdpBitmapDataLen;
    }

    public long getMaxSendBytes() {
        return maxSendBytes;
    }

    public long getMaxServerQueue() {
        return maxServerQueue;
    }

    /**
     * Reads the same field as getMaxSendBytes, so setMaxSendBytes changes both limits at once.
     */
    public long getMaxPendingBytes() {
        return maxSendBytes;
    }

    /**
     * Shares maxServerQueue with getMaxServerQueue, so one setter drives both values.
     */
    public long getMaxPendingCommands() {
        return maxServerQueue;
    }

    /**
     * maxSendRate has no getter of its own and is exposed only under this name.
     */
    public long getMaxInputSpeed() {
        return maxSendRate;
    }

    /**
     * Setters store the value as given, null included; there is no range check, so zero or
     * negative limits are accepted.
     */
    public void setMaxCmdFeedDelayTime(Long maxCmdFeedDelayTime) {
        this.maxCmdFeedDelayTime = maxCmdFeedDelayTime;
    }

    public void setMaxRegionCmdLifeTime(Long maxRegionCmdLifeTime) {
        this.maxRegionCmdLifeTime = maxRegionCmdLifeTime;
    }

    public void setMinRegionCmdLifeTime(Long minRegionCmdLifeTime) {
        this.minRegionCmdLifeTime = minRegionCmdLifeTime;
    }

    public void setMaxCmdFeedDataLen(Long maxCmdFeedDataLen) {
        this.maxCmdFeedDataLen = maxCmdFeedDataLen;
    }

    public void setMaxCmdFeedRdpTextDataLen(Long maxCmdFeedRdpTextDataLen) {
        this.maxCmdFeedRdpTextDataLen = maxCmdFeedRdpTextDataLen;
    }

    public void setMaxCmdFeedRdpBitmapDataLen(Long maxCmdFeedRdpBitmapDataLen) {
        this.maxCmdFeedRdpBitmapDataLen = maxCmdFeedRdpBitmapDataLen;
    }

    public void setMaxSendBytes(Long maxSendBytes) {
        this.maxSendBytes = maxSendBytes;
    }

    public void setMaxServerQueue(Long maxServerQueue) {
        this.maxServerQueue = maxServerQueue;
    }

    public void setMaxSendRate(Long maxSendRate) {
        this.maxSendRate = maxSendRate;
    }
}
