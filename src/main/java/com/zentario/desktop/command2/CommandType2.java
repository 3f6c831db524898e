/*
 * Lists the record types with their numeric ids, which are written as a short at the start of
 * every encoded event and looked up again when parsing.
 */
package com.zentario.desktop.command2;

public enum  CommandType2 {

    UNSUPPORTED_CMD(0x00, "unsupported"),
    FRAME_REQUEST_ARRIVE(0x01, "frame_request_arrive"),
    FEED_SEND_BUFFER_END(0x02, "feed_send_buffer_end"),  // 发送数据结束
    DATA_SEND_END(0x03, "data_send_end"),
    FEED_CONSUMER_END(0x04, "feed_consumer_end"),
    ;

    private int id;

    private final String name;

    CommandType2(int id, String name) {
        // The range keeps each id within what writeShort can hold without turning negative.
        if (id < 0 || id > 0x7fff) { // not more than Signed SHORT max value
            throw new RuntimeException("Id is too big or too small.");
        }
        this.id = id;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * Linear scan over values(). An unknown id gives UNSUPPORTED_CMD, not null, and CommandParser
     * rejects it.
     */
    public static CommandType2 byId(int id) {
        for (CommandType2 comm : CommandType2.values()) {
            if (comm.getId() == id) {
                return comm;
            }
        }
        return UNSUPPORTED_CMD;
    }
}
