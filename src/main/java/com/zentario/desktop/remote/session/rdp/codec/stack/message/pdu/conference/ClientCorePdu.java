package com.zentario.desktop.remote.session.rdp.codec.stack.message.pdu.conference;

import com.zentario.desktop.client.remote.rdp.codec.protocol.pdu.connection.GenericPdu;
import com.zentario.desktop.codec.PacketBuffer;
import com.zentario.desktop.codec.RdpSession;
import com.zentario.desktop.counter.api.Counter;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * The fixed fields are always written. The optional tail is controlled by presentFlags, which
 * holds one entry per optional field in wire order.
 */
public class ClientCorePdu extends GenericPdu {

    int     version                     = 0x00080004;
    /**
     * The defaults give 800 by 600 when no setter is called.
     */
    int     desktopWidth                = 0x0320;
    int     desktopHeight               = 0x0258;
    int     colorDepth                  = 0xCA01;
    int     sasSequence                 = 0xAA03;
    int     keyboardLayout              = 0x0409;
    int     clientBuild                 = 0x0ECE;
    String  clientName                  = "";
    int     keyboardType                = 0x0004;
    int     keyboardSubType             = 0x0000;
    int     keyboardFunctionKeys        = 0x000C;
    String  imeFileName                 = "";
    int     postBeta2ColorDepth         = 0xCA00;
    int     clientProductId             = 0x0001;
    int     serialNumber                = 0x0000;
    int     highColorDepth              = 0x0004;
    int     supportedColorDepths        = 0x0007;
    int     earlyCapabilityFlags        = 0x0001;
    String  digProductId                = "";
    int     connectionType              = 0x01;
    int     serverSelectedProtocol      = 0x00;
    int     desktopPhysicalWidth        = 0x0000;
    int     desktopPhysicalHeight       = 0x0000;
    int     desktopOrientation          = 0x0000;
    int     desktopScaleFactor          = 0x0000;
    int     deviceScaleFactor           = 0x0000;
    int     reserved1                   = 0x0000;
    /**
     * Entry i is set only by the setter of the i-th optional field (0 is postBeta2ColorDepth, 14
     * is reserved1). An optional field's default is never sent unless its setter ran.
     */
    boolean [] presentFlags             = new boolean[15];

    public ClientCorePdu(RdpSession context) {
        super(context);
    }

    @Override
    public void writeDetail(PacketBuffer writer) throws IOException {

        // In the fixed part, field order and widths must match the read sequence in decode.
        writer.write(intToBytesQuad(getVersion(),                               true));
        writer.write(intToBytesPair(getDesktopWidth(),                          true));
        writer.write(intToBytesPair(getDesktopHeight(),                         true));
        writer.write(intToBytesPair(getColorDepth(),                            true));
        writer.write(intToBytesPair(getSasSequence(),                           true));
        writer.write(intToBytesQuad(getKeyboardLayout(),                        true));
        writer.write(intToBytesQuad(getClientBuild(),                           true));
        // UTF-16LE takes two bytes per basic character, so a 15-character name already fills the
        // 0x1E bytes. Decode reads the name back from 0x20 bytes.
        writer.write(padBytes(getClientName().getBytes(StandardCharsets.UTF_16LE), 0x1E));
        writer.write(NULL_TERMINATOR);
        writer.write(intToBytesQuad(getKeyboardType(),                          true));
        writer.write(intToBytesQuad(getKeyboardSubType(),                       true));
        writer.write(intToBytesQuad(getKeyboardFunctionKeys(),                  true));
        // The IME file name follows the same rule as the client name, with 0x3E bytes written and
        // 0x40 read back by decode.
        writer.write(padBytes(getImeFileName().getBytes(StandardCharsets.UTF_16LE),  0x3E));
        writer.write(NULL_TERMINATOR);

        // optional fields are written in order, up to the first one that is not set
        for(int i=0;i<presentFlags.length && presentFlags[i];i++) {

            // Stopping at the first unset flag keeps the tail contiguous. For example, setting
            // only earlyCapabilityFlags (index 5) sends no optional field, because index 0 is
            // still false.
            switch(i) {

                case 0x00:
                    writer.write(intToBytesPair(getPostBeta2ColorDepth(),       true));
                    break;
                case 0x01:
                    writer.write(intToBytesPair(getClientProductId(),           true));
                    break;
                case 0x02:
                    writer.write(intToBytesQuad(getSerialNumber(),              true));
                    break;
                case 0x03:
                    writer.write(intToBytesPair(getHighColorDepth(),            true));
                    break;
                case 0x04:
                    writer.write(intToBytesPair(getSupportedColorDepths(),      true));
                    break;
                case 0x05:
                    writer.write(intToBytesPair(getEarlyCapabilityFlags(),      true));
                    break;
                case 0x06:
                    // The product id is padded like the IME file name, and decode reads 0x40 bytes
                    // for it.
                    writer.write(padBytes(getDigProductId().getBytes(StandardCharsets.UTF_16LE),  0x3E));
                    writer.write(NULL_TERMINATOR);
                    break;
                case 0x07:
                    // Decode reads this field and the next one as single bytes with readByteValue.
                    writer.write(intToByteArray(getConnectionType()));
                    break;
                case 0x08:
                    writer.write(intToByteArray(getServerSelectedProtocol()));
                    break;
                case 0x09:
                    writer.write(intToBytesQuad(getDesktopPhysicalWidth(),      true));
                    break;
                case 0x0A:
                    writer.write(intToBytesQuad(getDesktopPhysicalHeight(),     true));
                    break;
                case 0x0B:
                    writer.write(intToBytesQuad(getDesktopOrientation(),        true));
                    break;
                case 0x0C:
                    writer.write(intToBytesPair(getDesktopScaleFactor(),        true));
                    break;
                case 0x0D:
                    writer.write(intToBytesQuad(getDeviceScaleFactor(),         true));
                    break;
                case 0x0E:
                    writer.write(intToBytesQuad(getReserved1(),                 true));
                    break;
            }
        }
    }
    @Override
    public void decode(byte[] buffer, Counter cursor) throws IOException {

        super.decode(buffer, cursor);
        // offset where this block ends
        int end = cursor.get() + getPdu().getServerId() - 4;

        // end equals the cursor after super.decode, plus the header size, minus 4. For example,
        // cursor 10 and size 216 give 222. It is fixed before any field is read.
        setVersion(readLongLow(buffer,cursor,true));
        setDesktopWidth(readIntCursor(buffer,cursor,true));
        setDesktopHeight(readIntCursor(buffer,cursor,true));
        setColorDepth(readIntCursor(buffer,cursor,true));
        setSasSequence(readIntCursor(buffer,cursor,true));
        setKeyboardLayout(readLongLow(buffer,cursor,true));
        setClientBuild(readLongLow(buffer,cursor,true));
        // trim() drops trailing U+0000 padding as well as spaces, so a name shorter than its field
        // comes back without fill characters.
        setClientName(new String(readBytes(buffer,cursor,0x20), StandardCharsets.UTF_16LE).trim());
        setKeyboardType(readLongLow(buffer,cursor,true));
        setKeyboardSubType(readLongLow(buffer,cursor,true));
        setKeyboardFunctionKeys(readLongLow(buffer,cursor,true));
        setImeFileName(new String(readBytes(buffer,cursor,0x40), StandardCharsets.UTF_16LE).trim());

        // each optional field is read only while enough bytes remain
        if(end-cursor.get() >= 2) {
            // Because of the nesting, a field is read only if every earlier optional field was.
            // This keeps presentFlags a contiguous prefix, so writeDetail sends exactly what was
            // read.
            setPostBeta2ColorDepth(readIntCursor(buffer, cursor, true));

            if(end-cursor.get() >= 2) {

                setClientProductId(readIntCursor(buffer, cursor, true));
                if(end-cursor.get() >= 4) {

                    setSerialNumber(readLongLow(buffer, cursor, true));
                    if(end-cursor.get() >= 2) {

                        setHighColorDepth(readIntCursor(buffer, cursor, true));
                        if(end-cursor.get() >= 2) {

                            setSupportedColorDepths(readIntCursor(buffer, cursor, true));
                            if(end-cursor.get() >= 2) {

                                setEarlyCapabilityFlags(readIntCursor(buffer, cursor, true));
                                // The product id needs all 0x40 bytes. With fewer remaining, it
                                // and every later field stay unset.
                                if(end-cursor.get() >= 0x40) {

                                    setDigProductId(new String(readBytes(buffer, cursor, 0x40), StandardCharsets.UTF_16LE).trim());
                                    if(end-cursor.get() >= 1) {

                                        setConnectionType(readByteValue(buffer, cursor));
                                        if(end-cursor.get() >= 1) {

                                            setServerSelectedProtocol(readByteValue(buffer, cursor));
                                            if(end-cursor.get() >= 4) {

                                                setDesktopPhysicalWidth(readLongLow(buffer, cursor, true));
                                                // Height and orientation are read together. With 4
                                                // to 7 bytes remaining, both stay unset even though
                                                // height alone would fit.
                                                if(end-cursor.get() >= 8) {

                                                    setDesktopPhysicalHeight(readLongLow(buffer, cursor, true));
                                                    setDesktopOrientation(readLongLow(buffer, cursor, true));
                                                    if(end-cursor.get() >= 2) {

                                                        setDesktopScaleFactor(readIntCursor(buffer, cursor, true));
                                                        // Likewise, the device scale factor and reserved1
                                                        // need 8 bytes between them.
                                                        if(end-cursor.get() >= 8) {

                                                            setDeviceScaleFactor(readLongLow(buffer, cursor, true));
                                                            setReserved1(readLongLow(buffer, cursor, true));

                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Jumps to end regardless of how much was parsed. Bytes after the last recognised optional
        // field are skipped, and the next block starts on its boundary.
        cursor.set(end);
    }

    @Override
    public int getPduType() {
        return 49153;
    }

    public int getVersion() {
        return version;
    }
    public void setVersion(int version) {
        this.version = version;
    }
    public int getDesktopWidth() {
        return desktopWidth;
    }
    public void setDesktopWidth(int desktopWidth) {
        this.desktopWidth = desktopWidth;
    }
    public int getDesktopHeight() {
        return desktopHeight;
    }
    public void setDesktopHeight(int desktopHeight) {
        this.desktopHeight = desktopHeight;
    }
    public int getColorDepth() {
        return colorDepth;
    }
    public void setColorDepth(int colorDepth) {
        this.colorDepth = colorDepth;
    }
    public int getSasSequence() {
        return sasSequence;
    }
    public void setSasSequence(int sasSequence) {
        this.sasSequence = sasSequence;
    }
    public int getKeyboardLayout() {
        return keyboardLayout;
    }
    public void setKeyboardLayout(int keyboardLayout) {
        this.keyboardLayout = keyboardLayout;
    }
    public int getClientBuild() {
        return clientBuild;
    }
    public void setClientBuild(int clientBuild) {
        this.clientBuild = clientBuild;
    }
    public String getClientName() {
        return clientName;
    }
    public void setClientName(String clientName) {
        this.clientName = clientName;
    }
    public int getKeyboardType() {
        return keyboardType;
    }
    public void setKeyboardType(int keyboardType) {
        this.keyboardType = keyboardType;
    }
    public int getKeyboardSubType() {
        return keyboardSubType;
    }
    public void setKeyboardSubType(int keyboardSubType) {
        this.keyboardSubType = keyboardSubType;
    }

    public int getKeyboardFunctionKeys() {
        return keyboardFunctionKeys;
    }

    public void setKeyboardFunctionKeys(int keyboardFunctionKeys) {
        this.keyboardFunctionKeys = keyboardFunctionKeys;
    }
    public String getImeFileName() {
        return imeFileName;
    }
    public void setImeFileName(String imeFileName) {
        this.imeFileName = imeFileName;
    }
    public int getPostBeta2ColorDepth() {
        return postBeta2ColorDepth;
    }
    /**
     * Each optional-field setter also marks its presentFlags entry. Nothing clears an entry, so
     * once a field is set it is always encoded.
     */
    public void setPostBeta2ColorDepth(int postBeta2ColorDepth) {
        this.presentFlags[0] = true;
        this.postBeta2ColorDepth = postBeta2ColorDepth;
    }
    public int getClientProductId() {
        return clientProductId;
    }
    public void setClientProductId(int clientProductId) {
        this.presentFlags[1] = true;
        this.clientProductId = clientProductId;
    }
    public int getSerialNumber() {
        return serialNumber;
    }
    public void setSerialNumber(int serialNumber) {
        this.presentFlags[2] = true;
        this.serialNumber = serialNumber;
    }
    public int getHighColorDepth() {
        return highColorDepth;
    }

    public void setHighColorDepth(int highColorDepth) {
        this.presentFlags[3] = true;
        this.highColorDepth = highColorDepth;
    }

    public int getSupportedColorDepths() {
        return supportedColorDepths;
    }

    public void setSupportedColorDepths(int supportedColorDepths) {
        this.presentFlags[4] = true;
        this.supportedColorDepths = supportedColorDepths;
    }

    public int getEarlyCapabilityFlags() {
        return earlyCapabilityFlags;
    }

    public void setEarlyCapabilityFlags(int earlyCapabilityFlags) {
        this.presentFlags[5] = true;
        this.earlyCapabilityFlags = earlyCapabilityFlags;
    }

    public String getDigProductId() {
        return digProductId;
    }

    public void setDigProductId(String digProductId) {
        this.presentFlags[6] = true;
        this.digProductId = digProductId;
    }

    public int getConnectionType() {
        return connectionType;
    }

    public void setConnectionType(int connectionType) {
        this.presentFlags[7] = true;
        this.connectionType = connectionType;
    }

    public int getServerSelectedProtocol() {
        return serverSelectedProtocol;
    }
    public void setServerSelectedProtocol(int serverSelectedProtocol) {
        this.presentFlags[8] = true;
        this.serverSelectedProtocol = serverSelectedProtocol;
    }
    public int getDesktopPhysicalWidth() {
        return desktopPhysicalWidth;
    }
    public void setDesktopPhysicalWidth(int desktopPhysicalWidth) {
        this.presentFlags[9] = true;
        this.desktopPhysicalWidth = desktopPhysicalWidth;
    }
    public int getDesktopPhysicalHeight() {
        return desktopPhysicalHeight;
    }

    public void setDesktopPhysicalHeight(int desktopPhysicalHeight) {
        this.presentFlags[10] = true;
        this.desktopPhysicalHeight = desktopPhysicalHeight;
    }

    public int getDesktopOrientation() {
        return desktopOrientation;
    }
    public void setDesktopOrientation(int desktopOrientation) {
        this.presentFlags[11] = true;
        this.desktopOrientation = desktopOrientation;
    }
    public int getDesktopScaleFactor() {
        return desktopScaleFactor;
    }

    public void setDesktopScaleFactor(int desktopScaleFactor) {
        this.presentFlags[12] = true;
        this.desktopScaleFactor = desktopScaleFactor;
    }

    public int getDeviceScaleFactor() {
        return deviceScaleFactor;
    }

    public void setDeviceScaleFactor(int deviceScaleFactor) {
        this.presentFlags[13] = true;
        this.deviceScaleFactor = deviceScaleFactor;
    }

    public int getReserved1() {
        return reserved1;
    }

    public void setReserved1(int reserved1) {
        this.presentFlags[14] = true;
        this.reserved1 = reserved1;
    }
}
