/*
 * Encodes a primary value and, when it is above zero, a secondary value, and decodes them back,
 * treating the secondary as absent unless the input array is exactly 12 bytes long.
 */
package com.zentario.desktop.image.settings;

import com.zentario.desktop.a.b.f.c.c.f.d.i.b.container.ContainerBlock;
import com.zentario.desktop.codec.PacketBuffer;
import com.zentario.desktop.codec.RdpSession;
import com.zentario.desktop.counter.api.Counter;

import java.io.IOException;

public class CountedRecord  extends ContainerBlock {
	
	int primary=0;
	int secondary=0;
	
	public CountedRecord(RdpSession fx) {
		super(fx);
	}

	@Override
	public void writeBody(PacketBuffer pb) throws IOException {
		pb.write(intToBytesQuad(getPrimary(), true));
		// A secondary of zero or below is left out, and decode of that shorter form sets it back
		// to 0.
		if(getSecondary() > 0){
			pb.write(intToBytesQuad(getSecondary(), true));
		}
	}

	@Override
	public int getType() {
		return 20;
	}

	@Override
	public void decode(byte []data, Counter cnt) {
		setPrimary(readLongLow(data, cnt, true));
		// The test is on the whole array's length, not on the bytes left after the cursor.
		if(data.length == 12){
			setSecondary(readLongLow(data, cnt, true));
		}else{
			setSecondary(0);
		}
	}

	/**
	 * @return the primary
	 */
	public int getPrimary() {
		return primary;
	}

	/**
	 * @param primary the primary to set
	 */
	public void setPrimary(int primary) {
		this.primary = primary;
	}

	/**
	 * @return the secondary
	 */
	public int getSecondary() {
		return secondary;
	}

	/**
	 * @param secondary the secondary to set
	 */
	public void setSecondary(int secondary) {
		this.secondary = secondary;
	}

}
