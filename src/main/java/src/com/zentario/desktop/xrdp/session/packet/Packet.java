/*
 * Common contract for outgoing messages: write appends the body to a Netty buffer, and
 * getMessageType, inherited from RdpMessage, gives the code that identifies it. The TYPE constants
 * are the codes returned by the implementations here. The MODE constants select layouts:
 * MODE_FONTBITMAPS is checked by LargePacket and MODE_POLICY by ConfigPacket.
 */
package com.zentario.desktop.xrdp.session.packet;

import com.zentario.desktop.xrdp.session.RdpMessage;

import io.netty.buffer.ByteBuf;

public interface Packet extends RdpMessage {

    int TYPE_IMAGE_BASE                 = 1;
    int TYPE_IMAGE_PIXELS               = 2;
    int TYPE_STRING                     = 3;
    int TYPE_VALUE                      = 4;
    int TYPE_RECTANGLE                  = 5;
    int TYPE_BYTES                      = 6;
    int TYPE_COMPRESSED                 = 7;
    int TYPE_ENCRYPTED                  = 8;
    int TYPE_SCREEN                     = 9;
    int TYPE_LARGE                      = 10;
    int TYPE_BOUNDS                     = 11;
    int TYPE_CONFIG                     = 12;
    int TYPE_EXTENDED                   = 13;

    /**
     * The flag and label codes sit apart from the run of 1 to 13.
     */
    int TYPE_FLAG                       = 238;
    int TYPE_LABEL                      = 239;

    int MODE_FONTBITMAPS                = 0;
    int MODE_POLICY                     = 1;

    /**
     * Implementations append at the writer index and write forward; AbstractImagePacket and
     * ScreenImagePacket step back only to patch a length and then return to the end.
     */
    void write(ByteBuf buf);

}
