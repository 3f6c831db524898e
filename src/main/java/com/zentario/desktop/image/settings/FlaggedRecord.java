/*
 * Encodes an enabled flag as 1 or 0, a first value and an optional second value, and decodes them
 * back, taking the second value only when the input array is exactly 10 bytes long.
 */
package com.zentario.desktop.image.settings;

import com.zentario.desktop.a.b.f.c.c.f.d.i.b.container.ContainerBlock;
import com.zentario.desktop.codec.PacketBuffer;
import com.zentario.desktop.codec.RdpSession;
import com.zentario.desktop.counter.api.Counter;

import java.io.IOException;

public class FlaggedRecord extends ContainerBlock {
	boolean enabled=false;
	int valueOne=0;
	int valueTwo=0;
	/**
	 * One-element array used as a presence flag for valueTwo; only setValueTwo sets it, and no
	 * shown code clears it.
	 */
	boolean[] hasOptional = new boolean[1];
	
	public FlaggedRecord(RdpSession fx) {
		super(fx);
	}
	
	@Override
	public void writeBody(PacketBuffer pb) throws IOException {
		pb.write(intToBytesPair((isEnabled()?1:0), true));
		pb.write(intToBytesPair(getValueOne(), true));
		if(hasOptional[0]){
			pb.write(intToBytesPair(getValueTwo(), true));
		}
	}
	
	@Override
	public int getType() {
		return 8;
	}

	@Override
	public void decode(byte []data, Counter cnt) {
		// Only 1 reads as enabled; any other value, say 2, gives false and re-encodes as 0.
		setEnabled( readIntCursor(data, cnt, true) == 1);		
		setValueOne(readIntCursor(data, cnt, true));
		if(data.length == 10){
			setValueTwo(readIntCursor(data, cnt, true));			
		}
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

	/**
	 * @return the valueOne
	 */
	public int getValueOne() {
		return valueOne;
	}

	/**
	 * @param valueOne the valueOne to set
	 */
	public void setValueOne(int valueOne) {
		this.valueOne = valueOne;
	}

	/**
	 * @return the valueTwo
	 */
	public int getValueTwo() {
		return valueTwo;
	}

	/**
	 * @param valueTwo the valueTwo to set
	 */
	public void setValueTwo(int valueTwo) {
		// Calling this setter, even with 0, makes writeBody emit valueTwo from then on.
		hasOptional[0] = true;
		this.valueTwo = valueTwo;
	}

}
