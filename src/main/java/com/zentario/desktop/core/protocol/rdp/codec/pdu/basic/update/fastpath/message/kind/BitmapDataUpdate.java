package com.zentario.desktop.core.protocol.rdp.codec.pdu.basic.update.fastpath.message.kind;

import com.zentario.desktop.client.rdp.core.codec.pdu.fastpath.output.update.record.type.FastPathUpdateType;
import com.zentario.desktop.codec.RdpSession;
import com.zentario.desktop.bitmap.rle.BitmapData;
import com.zentario.desktop.bitmap.rle.BitmapDataList;
import com.zentario.desktop.counter.api.Counter;

/**
 * The whole record body is decoded by a BitmapDataList, created on first use.
 */
public class BitmapDataUpdate extends FastPathUpdateType {
    BitmapDataList rectangleList = null;

    public BitmapDataUpdate(RdpSession session) {
        super(session);
    }

    @Override
    public void decode(byte[] buffer, Counter counter) {
        getRectangles().decode(buffer,counter);
    }

    public BitmapDataList getRectangles(){
        if(rectangleList==null){
            rectangleList = new BitmapDataList(getSession());
        }
        return rectangleList;
    }

    @Override
    public String toString(){
        StringBuffer buffer = new StringBuffer();
        buffer.append("rectangles="+getRectangles().getEntries().size()).append(":");

        int count=0;

        for (BitmapData data: getRectangles().getEntries()){
            // count++ > 2 lets counts 0, 1 and 2 through, so at most three entries are printed.
            // The total is still shown.
            if(count++ > 2) break;;
            buffer.append(data.toString());
        }

        return buffer.toString();
    }
}
