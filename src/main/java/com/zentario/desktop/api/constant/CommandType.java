/*
 * Maps each command kind to the numeric id written into a command header and to a short name. Ids
 * need not follow declaration order, and some numbers, such as 10 or 31, have no constant.
 */
package com.zentario.desktop.api.constant;

public enum CommandType {
    UNSUPPORTED_CMD(0, "unsupported"),
    NAME_CMD(1, "name"),
    SIZE_CMD(2, "size"),
    CACHECURSOR_CMD(3, "cachecursor"),
    CLIPBOARD_CMD(4, "clipboard"),
    COPY_CMD(5, "copy"),
    CURSOR_CMD(6, "cursor"),
    ERROR_CMD(7, "error"),
    MSG_CMD(8, "msg"),
    RASTER_CMD(9, "raster"),
    VNC_CMD(11, "vnc"),
    WHITEBOARD_CMD(12, "wb"),
    PING_CMD(15, "ping"),
    STATE_CMD(16, "state"),
    CHANGE_CLIENT_CMD(17, "changeClient"),
    HOLD_INFO_CMD(18, "holdInfo"),
    STATEMENT_CMD(19, "statement"),
    JPEG_CMD(20, "jpeg"),
    SSH_STRING_CMD(22, "dstr"),
    RECT_CMD(23, "rect"),
    SSH_CURSOR_CMD(24, "sshCursor"),
    USERS_CMD(25, "users"),
    FONT_MAP_CMD(26, "fm"),
    MENU_CACHE_CMD(27, "menuCache"),
    DISK_DEVICE_COMMAND(28, "diskDevice"),
    BITMAP_CACHE_COMMAND(29, "bit_cache"),
    SSH_FULL_BUFFER(30, "ssh_full_buffer"),
    SSH_SCROLL(32, "ssh_scroll"),
    SSH_CLEAR(33, "ssh_clear"),
    BATCH_END(34, "batch_end"),
    CLIENT_STATUS_CMD(36, "client_status"),
    TILE_CMD(37, "tile"),
    DISK(38, "disk"),
    SSH_COMBINE(39, "ssh_combine"),
    TILE_STACK_CMD(41, "tile_stack"),
    BATCH_CMD(40, "batch"),
    FILE_TRANS_RESULT(42, "file_trans_result"),
    FRAME_MARKER(51, "frame_marker"),
    SERVER_INFO(52, "server_info"),
    RAW_DATA(98, "raw_data"),
    SysControl(99, "sys_ctl"),
    CHECK_POINT(100, "check_point"),
    PACKET_INFO(104, "packet_info"),
    NET_DELAY(110, "net_delay"),
    RECORD_INFO(200, "record_info"),
    PLAY_INFO(201, "play_info"),
    KEYFRAME_INFO(202, "keyframe_info"),
    KEYFRAME_THUMBNAIL(203, "keyframe_thumbnail"),
    WATER_MARK_MARK(204, "water_mark_mark"),
    ADVANCED_CLIP_CHANNEL(205, "aclipc"),
    RAIL_CHANNEL(206, "rail_ch"),
    RAIL_ORDERS(207, "rail_or"),
    RDP_SET_BOUNDS(208, "rdp_set_bounds"),
    RDP_BLT(209, "blt"),
    RDPDR_CHANNEL(210, "rdpdr_ch");
    
    private int id;
    private final String name;

    private CommandType(int id, String name) {
        // Limits ids to 0 through 0x7fff, the non-negative range of a signed 16-bit value,
        // matching the short that Command.encodeHeader writes. An id outside this range fails
        // while the enum class is initialised.
        if (id >= 0 && id <= '\u7fff') {
            this.id = id;
            this.name = name;
        } else {
            throw new RuntimeException("Id is too big or too small.");
        }
    }

    public int getId() {
        return this.id;
    }

    public String getName() {
        return this.name;
    }

    /**
     * Linear scan over all constants; ids are unique, so the first match is the only one. Unknown
     * ids, such as 10 or 43, fall back to UNSUPPORTED_CMD rather than null, and byId(0) returns it
     * too.
     */
    public static CommandType byId(int id) {
        CommandType[] types = values();

        for (CommandType cmdType : types) {
            if (cmdType.getId() == id) {
                return cmdType;
            }
        }

        return UNSUPPORTED_CMD;
    }
}
