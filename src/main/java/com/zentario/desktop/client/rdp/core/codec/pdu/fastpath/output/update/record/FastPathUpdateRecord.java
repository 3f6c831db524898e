/*
 * Decodes one record of a fast-path update stream. A header byte is split into update code,
 * compression and size bits, an optional flags byte may follow, then a data length, then a body
 * whose decoder is chosen by the update code. FastPathUpdate.parseUpdates creates one instance per
 * record, gives it a ValueBlock as settings, and calls decode with a cursor shared across records;
 * decode leaves that cursor just past the record. createUpdate passes the same settings on to the
 * body. Encoding writes nothing, so the class is only read from wire bytes.
 */
package com.zentario.desktop.client.rdp.core.codec.pdu.fastpath.output.update.record;

import com.zentario.desktop.codec.OutboundPacket;
import com.zentario.desktop.codec.PacketBuffer;
import com.zentario.desktop.codec.RawElement;
import com.zentario.desktop.codec.RdpSession;
import com.zentario.desktop.core.protocol.rdp.codec.pdu.order.fastpath.FastPathOrdersUpdate;
import com.zentario.desktop.core.protocol.rdp.codec.pdu.basic.update.fastpath.message.kind.CachedPointerUpdate;
import com.zentario.desktop.core.protocol.rdp.codec.pdu.basic.update.fastpath.message.kind.ColorPointerUpdate;
import com.zentario.desktop.core.protocol.rdp.codec.pdu.basic.update.fastpath.message.kind.NewPointerUpdate;
import com.zentario.desktop.core.protocol.rdp.codec.pdu.basic.update.fastpath.message.kind.SynchronizeUpdate;
import com.zentario.desktop.client.rdp.core.codec.pdu.fastpath.output.update.record.type.NoopUpdate;
import com.zentario.desktop.client.rdp.core.codec.pdu.fastpath.output.update.record.type.PaletteUpdate;
import com.zentario.desktop.client.rdp.core.codec.pdu.fastpath.output.update.record.type.PointerPositionUpdate;
import com.zentario.desktop.core.protocol.rdp.codec.pdu.basic.update.fastpath.message.kind.BitmapDataUpdate;
import com.zentario.desktop.core.protocol.rdp.codec.pdu.basic.update.fastpath.message.kind.SystemPointerUpdate;
import com.zentario.desktop.core.protocol.rdp.codec.pdu.basic.update.fastpath.message.kind.SurfaceCommandsUpdate;
import com.zentario.desktop.counter.api.Counter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FastPathUpdateRecord extends OutboundPacket {
    private static Logger LOG = LoggerFactory.getLogger(FastPathUpdateRecord.class);

    /**
     * Header fields filled by decode; they stay 0 until decode runs and encode does not write them
     * back.
     */
    int updateCode = 0;
    int compression = 0;
    int size = 0;
    int flags = 0;
    int dataLength = 0;

    /**
     * Set by decode only for handled codes; for an unhandled code it stays null.
     */
    OutboundPacket updateBody = null;

    public FastPathUpdateRecord(RdpSession session) {
        super(session);
    }

    @Override
    public void encode(PacketBuffer buffer) {

    }

    @Override
    public void decode(byte[] buffer, Counter counter) throws Exception {

        // Example: header byte 0x81 gives update code 1 (BitmapDataUpdate), compression 0 and size
        // 2, so the flags byte below is also read.
        int value = readByteValue(buffer, counter);
        int updateCode = value & 0x000f;

        setUpdateCode(updateCode);
        setCompression((value & 0x0030) >> 4);
        setSize((value & 0x00c0) >> 6);

        // Only a size field of 2 carries the extra flags byte; with 0, 1 or 3 decode goes straight
        // to the length.
        if( sameValue(getSize(), 2) ){
            setFlags(readByteValue(buffer,counter));
        }

        // dataLength counts the body bytes, and it is the only amount the outer cursor moves for
        // the body.
        setDataLength(readIntCursor(buffer,counter,true));

        OutboundPacket packet = createUpdate(updateCode);

        // The body decodes with its own cursor starting at the current position. However far it
        // reads, the outer counter moves only by dataLength below, so a RawElement body is still
        // skipped by the right amount.
        packet.decode(buffer,newCursorAt(counter.get()));

        counter.add(getDataLength());

        if(packet instanceof RawElement){
            LOG.info("FastPath Update code (" + updateCode + ") is not handled.");
        }else{
            setUpdateBody(packet);
        }
    }

    /**
     * Code 7 and anything above 11 fall through to RawElement.
     */
    public OutboundPacket createUpdate(int updateCode){
        OutboundPacket packet = null;
        switch (updateCode) {
            case 0:
                packet = new FastPathOrdersUpdate(getSession());
                break;
            case 1:
                packet = new BitmapDataUpdate(getSession());
                break;
            case 2:
                packet = new PaletteUpdate(getSession());
                break;
            case 3:
                packet = new SynchronizeUpdate(getSession());
                break;
            case 4:
                packet = new SurfaceCommandsUpdate(getSession());
                break;
            case 5:
                packet = new NoopUpdate(getSession());
                break;
            case 6:
                packet = new SystemPointerUpdate(getSession());
                break;
            case 8:
                packet = new PointerPositionUpdate(getSession());
                break;
            case 9:
                packet = new ColorPointerUpdate(getSession());
                break;
            case 10:
                packet = new CachedPointerUpdate(getSession());
                break;
            case 11:
                packet = new NewPointerUpdate(getSession());
                break;
            default:
                packet = new RawElement(getSession());
                LOG.warn("Update Data type (" + updateCode + ") is not found.");
        }

        // The body shares this record's settings object, which parseUpdates sets to the ValueBlock
        // for the current PDU.
        packet.setSettings(getSettings());
        return packet;
    }

    @Override
    public String toString(){
        // There are three forms: a RawElement body prints its code in hex, a known body prints its
        // simple class name and its own toString, and no body prints null:null. decode never
        // stores a RawElement, so the first form arises only through setUpdateBody.
        if(updateBody!=null){
            if(updateBody instanceof RawElement){
                return "  UnknownType:updateCode=0x"+Integer.toHexString(getUpdateCode());
            }
            StringBuffer buffer = new StringBuffer();
            buffer.append("  ").append(updateBody.getClass().getSimpleName()).append(":").append(updateBody.toString());
            return  buffer.toString();
        }
        return "  null:null";
    }

    public int getUpdateCode() {
        return updateCode;
    }

    public void setUpdateCode(int updateCode) {
        this.updateCode = updateCode;
    }

    public int getCompression() {
        return compression;
    }

    public void setCompression(int compression) {
        this.compression = compression;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public int getFlags() {
        return flags;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public int getDataLength() {
        return dataLength;
    }

    public void setDataLength(int dataLength) {
        this.dataLength = dataLength;
    }

    public OutboundPacket getUpdateBody() {
        return updateBody;
    }

    public void setUpdateBody(OutboundPacket updateBody) {
        this.updateBody = updateBody;
    }
}
