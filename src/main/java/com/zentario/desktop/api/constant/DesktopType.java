/*
 * Desktop kinds with their own ids, each tied to the protocol it runs over. Several kinds share
 * one protocol; for example, RDP, APP and REMOTE_APP all use RDP.
 */
package com.zentario.desktop.api.constant;

/**
 * 9: SCP uses the protocol {@link DeskProtocol#SSH}
 */
public enum DesktopType {
    TELNET(2, DeskProtocol.TELNET),
    SSH(3, DeskProtocol.SSH),
    @Deprecated
    APP(4, DeskProtocol.RDP),
    RDP(5, DeskProtocol.RDP),
    VNC(6, DeskProtocol.VNC),
    SFTP(7, DeskProtocol.SFTP),
    FTP(8, DeskProtocol.FTP),
    SCP(9, DeskProtocol.SSH),
    ALIYUN_VNC(10, DeskProtocol.VNC),
    SHELL(11, DeskProtocol.SHELL),
    REMOTE_APP(12, DeskProtocol.RDP);

    private int id;
    private DeskProtocol protocol;

    DesktopType(int id, DeskProtocol protocol) {
        this.id = id;
        this.protocol = protocol;
    }

    public int getId() {
        return id;
    }

    /**
     * Overloads the built-in valueOf(String) to search by id. An unknown id such as 1 returns
     * null, unlike DeskProtocol's UNDEFINED fallback.
     */
    public static DesktopType valueOf(int id) {
        for (DesktopType type : DesktopType.values()) {
            if (type.getId() == id) {
                return type;
            }
        }
        return null;
    }

    public DeskProtocol getProtocol() {
        return protocol;
    }

    /**
     * Compares exactly against constant names, so "ssh" or null returns null.
     */
    public static DesktopType byName(String name) {
        for (DesktopType type : DesktopType.values()) {
            if (name != null && name.equals(type.name())) {
                return type;
            }
        }
        return null;
    }
}
