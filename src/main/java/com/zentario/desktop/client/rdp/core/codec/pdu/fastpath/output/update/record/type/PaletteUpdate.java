/*
 * Body for update code 2: decode hands the cursor to a Palette that is created on first access, so
 * decode and later getPalette calls share one instance.
 */
package com.zentario.desktop.client.rdp.core.codec.pdu.fastpath.output.update.record.type;

import com.zentario.desktop.codec.RdpSession;
import com.zentario.desktop.image.palette.Palette;
import com.zentario.desktop.counter.api.Counter;

public class PaletteUpdate extends FastPathUpdateType {
    Palette palette = null;

    public PaletteUpdate(RdpSession session) {
        super(session);
    }

    @Override
    public void decode(byte[] buffer, Counter counter) {
        getPalette().decode(buffer,counter);
    }

    public Palette getPalette(){
        if(palette==null){
            palette = new Palette(getSession());
        }
        return palette;
    }

    @Override
    public String toString(){
        return "paletteUpdateData";
    }
}
