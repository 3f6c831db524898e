package com.zentario.desktop.api.constant;

/**
 * 会话心跳状态
 *
 */
public interface SessionHeartbeatStatus {
    
    /**
     * 正常: 0b00000001
     * <p>
     * 关闭: 0b00000010
     * <p>
     * 磁盘满: 0b00100000
     * <p>
     * 流量超标: 0b01000000
     */
    int STATUS_NORMAL = 1;
    /**
     * Each status is a separate bit, so several can be ORed into one value.
     */
    int STATUS_CLOSED = 1 << 1;
    int STATUS_DISK_FULL = 1 << 5;
    int STATUS_TRAFFIC_EXCEEDED = 1 << 6;
}
