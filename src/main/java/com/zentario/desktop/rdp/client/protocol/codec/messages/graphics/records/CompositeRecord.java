/*
 * Writes and parses a container record of type 22: three integers followed by a header, a body and
 * a footer message. writeBody and decode walk the same order, so a change to one needs the same
 * change in the other. The three nested messages are created lazily from the session context.
 */
package com.zentario.desktop.rdp.client.protocol.codec.messages.graphics.records;

import com.zentario.desktop.codec.PacketBuffer;
import com.zentario.desktop.codec.RdpSession;
import com.zentario.desktop.protocol.intmsg.QuadIntMessage;
import com.zentario.desktop.protocol.intmsg.QuintIntMessage;
import com.zentario.desktop.protocol.intmsg.TripleIntMessage;
import com.zentario.desktop.a.b.f.c.c.f.d.i.b.container.ContainerBlock;
import com.zentario.desktop.counter.api.Counter;

import java.io.IOException;

public class CompositeRecord extends ContainerBlock {
	
	int first = 0;
	int second = 0;
	int third = 0;
	
	QuintIntMessage headerRecord = null;
	QuadIntMessage bodyRecord = null;
	TripleIntMessage footerRecord = null;
	
	public CompositeRecord(RdpSession context) {
		super(context);
	}
	
	@Override
	public void writeBody(PacketBuffer b) throws IOException {
		b.write(intToBytesQuad(getFirst(), true));
		b.write(intToBytesQuad(getSecond(), true));
		b.write(intToBytesQuad(getThird(), true));
		
		getHeaderRecord().encode(b);
		getBodyRecord().encode(b);
		getFooterRecord().encode(b);
	}
	
	@Override
	public int getType() {
		return 22;
	}
	
	@Override
	public void decode(byte[] b, Counter c) {
		// The integers are read with readLongLow and written with intToBytesQuad. The nested
		// decodes continue from the same cursor c after the third integer.
		setFirst(readLongLow(b, c, true));
		setSecond(readLongLow(b, c, true));
		setThird(readLongLow(b, c, true));
		// header
		getHeaderRecord().decode(b, c);
		// body
		getBodyRecord().decode(b, c);
		// footer
		getFooterRecord().decode(b, c);
	}
	
	public int getFirst() {
		return first;
	}
	
	public void setFirst(int first) {
		this.first = first;
	}
	
	public int getSecond() {
		return second;
	}
	
	public void setSecond(int second) {
		this.second = second;
	}
	
	public int getThird() {
		return third;
	}
	
	public void setThird(int third) {
		this.third = third;
	}
	
	public QuintIntMessage getHeaderRecord() {
		// Created on first use with the session from getContext, so writeBody and decode never
		// meet a null record. A decode fills the same instance that a later encode writes.
		if (headerRecord == null) {
			headerRecord = new QuintIntMessage(getContext());
		}
		return headerRecord;
	}
	
	public QuadIntMessage getBodyRecord() {
		if (bodyRecord == null) {
			bodyRecord = new QuadIntMessage(getContext());
		}
		return bodyRecord;
	}
	
	public TripleIntMessage getFooterRecord() {
		if (footerRecord == null) {
			footerRecord = new TripleIntMessage(getContext());
		}
		return footerRecord;
	}
}
