package com.zentario.desktop.xrdp;

import com.zentario.desktop.xrdp.session.packet.Packet;

import java.awt.image.BufferedImage;

public interface RdpSession {
    void sendPacket(Packet p);

    void showClosingDialog(int tag, String resultText, boolean b);

    void setUpdateState(int value);

    boolean isBusy();

    long getTimestamp();

    void setTimestamp(long lastUsed);

    boolean supportsCode(int code);

    void sendImageRegion(int destX, int destY, int destWidth, int destHeight, BufferedImage screen);
}
