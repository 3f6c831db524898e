/*
 * Reads a fast-path PDU. writeBlock unpacks one byte into update type, compression flags and
 * fragmentation. decode then reads a length, an optional HeaderBlock and an optional 8 bytes, and
 * keeps the remaining payload either in place or decrypted. decode must run before parseUpdates,
 * which walks that payload from dataOffset up to index and decodes each FastPathUpdateRecord into
 * the updates list. The object is its own Transformer, and transform returns an array built only
 * from packHeader.
 */
package com.zentario.desktop.fastpath.update;

import com.zentario.desktop.codec.PacketBuffer;
import com.zentario.desktop.codec.RdpSession;
import com.zentario.desktop.codec.TlvElement;
import com.zentario.desktop.protocol.contracts.Transformer;
import com.zentario.desktop.client.rdp.core.codec.pdu.fastpath.output.update.record.FastPathUpdateRecord;
import com.zentario.desktop.a.b.f.c.c.f.h.a.b.option.OptionBase;
import com.zentario.desktop.client.rdp.core.codec.protocol.message.input.data.header.HeaderBlock;
import com.zentario.desktop.protocol.block.ValueBlock;
import com.zentario.desktop.counter.api.Counter;

import java.io.IOException;
import java.util.LinkedList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FastPathUpdate extends TlvElement implements Transformer {
    private static final Logger LOG = LoggerFactory.getLogger(FastPathUpdate.class);
    /**
     1byte :
     updateType[0,1]
     compressionFlags[2,3,4,5]
     fragmentation[6,7]
     */
    int updateType = 0; //  bits 0-1
    int compressionFlags = 0; //   bits 2-5
    int fragmentation = 0; // bits 6-7
    int dataSize = 0;
    byte[]  rawData = DEFAULT_RAW_DATA;
    /* decoded when the encryption method is 0x10 */
    HeaderBlock updateHeader = null;
    /**
     * Filled by parseUpdates and created on first use; each parseUpdates call appends to the same
     * list.
     */
    LinkedList<FastPathUpdateRecord> updates = null;
    /* for update data, we stored it to call parseUpdates() method to parse data. */
    byte pduData[] = DEFAULT_PDU_DATA;
    /**
     * Start position in pduData for parseUpdates: the cursor position after the header in the
     * plain case, and 0 when pduData holds decrypted bytes.
     */
    int dataOffset = 0;

    public FastPathUpdate(RdpSession session) {
        super(session);
    }

    @Override
    public Transformer createTransformer() {
        return this;
    }

    @Override
    public boolean usesRawBytes() {
        return true;
    }

    @Override
    public void encode(PacketBuffer buffer) {

    }

    @Override
    public void decode(byte[] buffer, Counter counter)  throws Exception {

        super.decode(buffer, counter);

        // Type 0 takes its length from readTagValue, and type 3 skips one byte and reads the
        // length with readIntCursor and its flag false. Any other type logs a warning and leaves
        // dataSize at 0, but decoding continues.
        if(getUpdateType()== 0){
            setDataSize(readTagValue(buffer, counter));
        }else {
            if(getUpdateType()==3){

                readByteValue(buffer,counter);

                setDataSize(readIntCursor(buffer, counter,false));
            }else {
                LOG.warn("Fast-Path header is bad. Action="+getUpdateType());
            }
        }

        RdpSession session = getSession();
        // The key size from the security handler decides whether a HeaderBlock follows and,
        // together with fragmentation 2, whether the payload is decrypted.
        int encryption_method = session.getSecurityHandler().getKeySize();
        if(encryption_method == 0x00000010){
            getUpdateHeader().decode(buffer,counter);
        }

        // With fragmentation 2, 8 more bytes are read into rawData before the payload, whether or
        // not decryption follows.
        if(sameValue(getFragmentation() , 2)){
            setRawData(readBytes(buffer, counter,8));
        }
        if(sameValue(getFragmentation() , 2)
                && ( sameValue(encryption_method, 1)
                || sameValue(encryption_method, 2)
                || sameValue(encryption_method,8)
                || sameValue(encryption_method,16)
                )) {

            /* decrypt the rest of the PDU */
            pduData = session.decryptOption(readBytes(buffer, counter,index - counter.get()), (OptionBase) null);

            // After decryption, index is reset to the decrypted length and dataOffset to 0, so
            // parseUpdates reads the new array from its start and stops at its end; without this
            // it would use offsets from the original buffer.
            index = pduData.length;
            dataOffset = 0;

        }else {
            // Otherwise the input buffer is kept by reference, and parsing starts at the current
            // cursor, bounded by the existing index.
            pduData = buffer;
            dataOffset = counter.get();
        }
    }

    public void parseUpdates() throws Exception {

        RdpSession session = getSession();
        Counter counter = newCursorAt(dataOffset);
        byte[] buffer = pduData;

        // One ValueBlock per call is given as settings to every record, and each record passes it
        // on to its body.
        ValueBlock valueBlock = new ValueBlock(this,buffer,session.getDrawingOrderType());
        FastPathUpdateRecord update = null;

        LinkedList<FastPathUpdateRecord> updateList = getUpdates();
        boolean print = false;
        StringBuffer debug = (print)?new StringBuffer("FastPathUpdatePUD: {\n"):null;
        // Each record's decode advances the shared counter past its header and data length, so the
        // loop ends once the cursor reaches index. A record that runs past index is still added
        // before the loop ends.
        while(counter.get() < index){

            update = new FastPathUpdateRecord(session);
            update.setSettings(valueBlock);
            update.decode(buffer, counter);

            updateList.add(update);
            if(print){
                debug.append(update.toString()).append("\n");
            }
        }
        if(print){
            debug.append("]");
            System.out.println(debug.toString());
        }
    }

    @Override
    public byte[] transform(byte[] input) throws IOException {
        // The result comes only from packHeader; input is not read.
        byte[] buffer = intToByteArray(packHeader());
        PacketBuffer packetBuffer = newOutputBuffer();
        packetBuffer.write(buffer);

        packetBuffer.close();
        return buffer;
    }

    @Override
    public void writeBlock(byte[] buffer, Counter counter) {
        int header = readByteValue(buffer,counter);
        unpackHeader(header);
    }

    /**
     *
     * @return  int
     */
    public int packHeader(){
        // Example: update type 0, compression flags 0 and fragmentation 2 pack to 0x80, and
        // unpackHeader(0x80) restores those three values.
        return (getUpdateType() & 0x0003 ) | ((getCompressionFlags() & 0x000f) << 2 ) | ((getFragmentation() & 0x0003) << 6);
    }

    public void unpackHeader(int header){
        setUpdateType(header & 0x0003);
        setCompressionFlags((header>>2) & 0x000f);
        setFragmentation((header>>6) &0x0003);
    }

    public int getUpdateType() {
        return updateType;
    }

    public void setUpdateType(int updateType) {
        this.updateType = updateType;
    }

    public int getCompressionFlags() {
        return compressionFlags;
    }

    public void setCompressionFlags(int compressionFlags) {
        this.compressionFlags = compressionFlags;
    }

    public int getFragmentation() {
        return fragmentation;
    }

    public void setFragmentation(int fragmentation) {
        this.fragmentation = fragmentation;
    }

    public int getDataSize() {
        return dataSize;
    }

    public void setDataSize(int dataSize) {
        this.dataSize = dataSize;
    }

    public byte[] getRawData() {
        return rawData;
    }

    public void setRawData(byte[] rawData) {
        this.rawData = rawData;
    }

    /**
     * Created on first use with this session and reused by later decodes.
     */
    public HeaderBlock getUpdateHeader() {
        if(updateHeader==null){
            updateHeader = new HeaderBlock(getSession());
        }
        return updateHeader;
    }

    public LinkedList<FastPathUpdateRecord> getUpdates() {
        if(updates==null){
            updates = new LinkedList<>();
        }
        return updates;
    }

    public byte[] getPduData() {
        return pduData;
    }

    public int getDataOffset() {
        return dataOffset;
    }
}
