/*
 * A ByteArrayOutputStream under its own name, used as the target of OutboundPacket.encode.
 */
package com.zentario.desktop.codec;

import java.io.ByteArrayOutputStream;

public class PacketBuffer extends ByteArrayOutputStream {

}
