package com.zentario.desktop.protocol.header;

import com.zentario.desktop.codec.OutboundPacket;
import com.zentario.desktop.codec.PacketBuffer;
import com.zentario.desktop.codec.RdpSession;
import com.zentario.desktop.counter.api.Counter;

import java.io.IOException;

/**
 * Header made of a combined value (interface value in the low 30 bits,
 * mask in the top 2 bits), a message id and an optional function id.
 */
public class InterfaceHeader extends OutboundPacket {

    int interfaceValue = 0;
    int mask = 0;
    int messageId = 0;
    int functionId = 0;
    boolean flag = defaultFlag();
    boolean enabled = defaultEnabled();

    /**
     * Construct a new InterfaceHeader object.
     *
     * @param ctx The session.
     */
    public InterfaceHeader(RdpSession ctx) {
        super(ctx);
    }

    public boolean defaultFlag() {
        return false;
    }

    public boolean defaultEnabled() {
        return true;
    }

    /**
     * Encode the header fields.
     *
     * @param buf The output buffer.
     */
    @Override
    public void encode(PacketBuffer buf) throws IOException {
        // Layout is combined value, then message id, then function id only when flag is set, each
        // written with intToBytesQuad(..., true). With the default flag of false, two ints are
        // written.
        buf.write(intToBytesQuad(getCombinedValue(), true));
        buf.write(intToBytesQuad(getMessageId(), true));

        if (isFlag()) {
            buf.write(intToBytesQuad(getFunctionId(), true));
        }
    }

    @Override
    public void decode(byte[] buf, Counter pos) {
        // Reads combined value and message id, then function id only when enabled is true (the
        // default). Reading is gated by enabled and writing by flag, so the two must be set to
        // match for a header to read back the same number of ints it wrote.
        setCombinedValue(readInt(buf, pos, true));
        setMessageId(readInt(buf, pos, true));
        if (isEnabled()) {
            setFunctionId(readInt(buf, pos, true));
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("InterfaceValue=0x").append(Integer.toHexString(getInterfaceValue()));
        sb.append(", Mask=0x").append(Integer.toHexString(getMask()));
        sb.append(", MessageId=0x").append(Integer.toHexString(getMessageId()));
        sb.append(", FunctionId=0x").append(Integer.toHexString(getFunctionId()));
        return sb.toString();
    }

    /**
     * & binds tighter than |, so this is mask | (interfaceValue & 0x3FFFFFFF). Only the interface
     * value is trimmed to 30 bits; the mask is ORed in as it stands. Example: mask 0x80000000 and
     * interface value 0x12 give 0x80000012.
     */
    public int getCombinedValue() {
        return getMask() | getInterfaceValue() & 0x3FFFFFFF;
    }

    /**
     * The mask keeps its top two bits in place and is not shifted down. Example: 0xC0000005 sets
     * the interface value to 0x5 and the mask to 0xC0000000.
     */
    public void setCombinedValue(int value) {
        setInterfaceValue(value & 0x3FFFFFFF);
        setMask(value & 0xC0000000);
    }

    /**
     * @return the interfaceValue
     */
    public int getInterfaceValue() {
        return interfaceValue;
    }

    /**
     * @param interfaceValue the interfaceValue to set
     */
    public void setInterfaceValue(int interfaceValue) {
        this.interfaceValue = interfaceValue;
    }

    /**
     * @return the mask
     */
    public int getMask() {
        return mask;
    }

    /**
     * @param mask the mask to set
     */
    public void setMask(int mask) {
        this.mask = mask;
    }

    /**
     * @return the messageId
     */
    public int getMessageId() {
        return messageId;
    }

    /**
     * @param messageId the messageId to set
     */
    public void setMessageId(int messageId) {
        this.messageId = messageId;
    }

    /**
     * @return the functionId
     */
    public int getFunctionId() {
        return functionId;
    }

    /**
     * @param functionId the functionId to set
     */
    public void setFunctionId(int functionId) {
        this.functionId = functionId;
    }

    /**
     * @return the flag
     */
    public boolean isFlag() {
        return flag;
    }

    /**
     * @param flag the flag to set
     */
    public void setFlag(boolean flag) {
        this.flag = flag;
    }

    /**
     * @return the enabled
     */
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * @param enabled the enabled to set
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

}
