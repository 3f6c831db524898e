package com.zentario.desktop.client.remote.protocol.rdp.message.share.pdu.info.client.fields;

import com.zentario.desktop.codec.OutboundPacket;
import com.zentario.desktop.codec.PacketBuffer;
import com.zentario.desktop.codec.RdpSession;
import com.zentario.desktop.counter.api.Counter;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * TS_INFO_PACKET: code page, flags, the five lengths, then domain, user name, password, alternate
 * shell and working directory as UTF-16LE, each ending in a zero character, then the extended
 * info. The lengths leave the terminator out.
 */
public class InfoFields extends OutboundPacket {
    int codePage = 0;
    int flags = 0;
    String domain = "", userName = "", password = "", alternateShell = "", workingDirectory = "";
    ExtendedInfo extendedInfo = null;

    public InfoFields(RdpSession session) {
        super(session);
    }

    @Override
    public void encode(PacketBuffer out) throws IOException {
        byte[][] texts = { utf16(domain), utf16(userName), utf16(password), utf16(alternateShell), utf16(workingDirectory) };
        out.write(intToBytesQuad(codePage, true));
        out.write(intToBytesQuad(flags, true));
        for (byte[] t : texts) {
            out.write(intToBytesPair(t.length, true));
        }
        for (byte[] t : texts) {
            out.write(t);
            out.write(NULL_TERMINATOR);
        }
        getExtendedInfo().encode(out);
    }

    static byte[] utf16(String s) {
        return s == null ? EMPTY_BYTES : s.getBytes(StandardCharsets.UTF_16LE);
    }

    @Override
    public void decode(byte[] data, Counter cursor) {
    }

    public void setCodePage(int codePage) {
        this.codePage = codePage;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setAlternateShell(String alternateShell) {
        this.alternateShell = alternateShell;
    }

    public void setWorkingDirectory(String workingDirectory) {
        this.workingDirectory = workingDirectory;
    }

    public ExtendedInfo getExtendedInfo() {
        if (extendedInfo == null) {
            extendedInfo = new ExtendedInfo(getContext());
        }
        return extendedInfo;
    }
}
