package com.zentario.desktop.xrdp;

import com.zentario.desktop.util.JsonUtils;
import com.zentario.desktop.util.StringUtils2;
import com.zentario.desktop.xrdp.packet.CodedMessage;
import com.zentario.desktop.xrdp.packet.ExtrasMessage;
import com.zentario.desktop.xrdp.packet.GeometryMessage;
import com.zentario.desktop.xrdp.packet.IdentifiedMessage;
import com.zentario.desktop.xrdp.packet.KeyMessage;
import com.zentario.desktop.xrdp.packet.MouseMessage;
import com.zentario.desktop.xrdp.packet.RawMessage;
import com.zentario.desktop.xrdp.packet.SessionConfigMessage;
import com.zentario.desktop.xrdp.packet.StringMessage;
import com.zentario.desktop.xrdp.session.packet.NamePacket;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageDecoder;
import io.netty.util.CharsetUtil;
import io.netty.util.ReferenceCountUtil;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PacketDecoder extends ByteToMessageDecoder {
    private static final Logger log = LoggerFactory.getLogger(PacketDecoder.class);
    private static int[] defaultVersions = {2,3,4,5};
    private Integer protocolVersion;
    private int[] negotiatedVersions = null;
    private Map authParams;
    // packet type (1) + skipped field (4) + payload length (4)
    private static final int HEADER_SIZE = 9;
    @Override
    protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) throws Exception {
        try {
            Object msg = decodeMessage(ctx, in);
            if (msg != null) {
                out.add(msg);
            }
        }catch (Exception e) {
            out.add(new NamePacket(StringUtils2.concat(e.getMessage(), "protocol error")));
        }
    }


    private Object decodeMessage(ChannelHandlerContext ctx, ByteBuf in) {
        in.markReaderIndex();
        short startCode = in.readUnsignedByte();
        if (startCode == 0 || protocolVersion == null || authParams == null) {
            if (startCode != 0 && (protocolVersion == null || authParams == null || negotiatedVersions == null)) {
                throw new RuntimeException("protocol error");
            }
            if (protocolVersion == null) {
                if (hasReadable(in, 3)) return null;
                int port = protocolVersion = (int) in.readUnsignedByte();
                int userNameLength = in.readUnsignedShort();
                String hostName = null;
                if (userNameLength > 0) {
                    if (hasReadable(in, userNameLength)) return null;
                    hostName = in.readSlice(userNameLength).toString(CharsetUtil.UTF_8);
                }
                if (port <= 1) {
                    negotiatedVersions = defaultVersions;
                }else {
                    if (hasReadable(in, 1)) return null;
                    short dimensionNbr = in.readUnsignedByte();
                    if (hasReadable(in, dimensionNbr * 2)) return null;
                    negotiatedVersions = new int[dimensionNbr];
                    for (int i=0; i<dimensionNbr; i++) {
                        negotiatedVersions[i] = in.readUnsignedShort();
                    }
                }
                return new IdentifiedMessage(port, hostName);
            } else if (authParams == null) {
                if (hasReadable(in, 2)) return null;
                int extraLength = in.readUnsignedShort();
                if (extraLength > 0) {
                    if (hasReadable(in, extraLength)) return null;
                    String extraHeader = in.readSlice(extraLength).toString(CharsetUtil.UTF_8);
                    authParams = JsonUtils.parseMap(extraHeader.replace("\\", "\\\\"));
                    return new ExtrasMessage(authParams, protocolVersion, negotiatedVersions);
                }
            }
            throw new RuntimeException("protocol error");
        }
        in.resetReaderIndex();
        return decodeSessionPacket(ctx, in);
    }

    private Object decodeSessionPacket(ChannelHandlerContext ctx, ByteBuf in) {
        if (in.readableBytes() < HEADER_SIZE) return null;
        in.markReaderIndex();
        short packetType = in.readUnsignedByte();
        in.skipBytes(4);
        int totalBytes = in.readInt();
        if (hasReadable(in, totalBytes)) return null;
        in = ReferenceCountUtil.retain(in);
        int next = in.readerIndex();
        try {
            switch (packetType) {
                case 1: return readVersionPacket(in, totalBytes);
                case 2: return readKeyPacket(in, totalBytes);
                case 3: return readServerCapsPacket(in, totalBytes);
                case 4: return readMessagePacket(in, totalBytes);
                case 5:
                case 6:
                case 8: return readBitmapPacket(packetType, in, totalBytes);
                case 7: return readCapabilityPacket(in, totalBytes);
                case (short)239: return readDisconnectPacket(in, totalBytes);
                default:
                    in.skipBytes(totalBytes);
                    log.warn("not supported packetType {} ignored", packetType);
                    return null;
            }

        }finally {
            in.readerIndex(next + totalBytes);
            ReferenceCountUtil.release(in);
        }
    }

    private Object readVersionPacket(ByteBuf in, int length) {
        MouseMessage msg = new MouseMessage();
        msg.setXPos(in.readInt());
        msg.setYPos(in.readUnsignedByte());
        msg.setButtons(in.readUnsignedByte());
        msg.setWheel(in.readUnsignedShort());
        msg.setFlags(in.readUnsignedShort());
        return msg;
    }

    private Object readCapabilityPacket(ByteBuf in, int length) {
        GeometryMessage msg = new GeometryMessage();
        msg.setX(in.readUnsignedShort());
        msg.setY(in.readUnsignedShort());
        msg.setWidth(in.readUnsignedShort());
        msg.setHeight(in.readUnsignedShort());
        return msg;
    }

    private Object readKeyPacket(ByteBuf in, int length) {
        KeyMessage msg = new KeyMessage();
        msg.setKeyCode(in.readInt());
        msg.setModifiers(in.readUnsignedShort());
        msg.setKeyState(in.readInt());
        msg.setCharacter((char)in.readInt());
        msg.setTimestamp(in.readUnsignedByte());
        return msg;
    }

    private Object readServerCapsPacket(ByteBuf in, int length) {
        SessionConfigMessage msg = new SessionConfigMessage();
        msg.setWidth(in.readInt());
        if (protocolVersion >= 6) {
            msg.setKeyboardLayout(in.readInt());
            msg.setTimeout(in.readInt());
        }
        msg.setHeight(in.readInt());
        msg.setColorDepth(in.readInt());
        return msg;
    }

    private Object readMessagePacket(ByteBuf in, int length) {
        String text = readString(in, in.readInt());
        StringMessage msg = new StringMessage();
        msg.setText(text);
        return msg;
    }

    private Object readBitmapPacket(final int packetType, ByteBuf in, int length) {
        RawMessage msg = new RawMessage(packetType);
        int imageSize = in.readInt();
        int imageWidth = in.readInt();
        int imageKey = in.readInt();
        msg.setLength(imageSize);
        msg.setFlags(imageWidth);
        if (imageKey < 0 || imageKey > length - 12 || imageKey > in.readableBytes()) {
            throw new IndexOutOfBoundsException("invalid bitmap data length " + imageKey);
        }
        byte[] data = new byte[imageKey];
        in.readBytes(data);
        msg.setPayload(data);
        return msg;
    }

    private Object readDisconnectPacket(ByteBuf in, int length) {
        int code = in.readUnsignedShort();
        String closeMsg = readString(in, in.readUnsignedShort());
        return new CodedMessage(code, closeMsg);
    }

    private boolean hasReadable(ByteBuf in, int readbleCount) {
        if (in.readableBytes() < readbleCount) {
            in.resetReaderIndex();
            return true;
        }
        return false;
    }

    private String readString(ByteBuf in, int total) {
        if (total > 0) {
            return in.readSlice(total).toString(CharsetUtil.UTF_8);
        }
        return null;
    }
}
