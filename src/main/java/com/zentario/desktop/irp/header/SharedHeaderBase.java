package com.zentario.desktop.irp.header;

import com.zentario.desktop.codec.OutboundPacket;
import com.zentario.desktop.codec.PacketBuffer;
import com.zentario.desktop.codec.RdpSession;

public abstract class SharedHeaderBase extends OutboundPacket  {

	public SharedHeaderBase(RdpSession session) {
		super(session);
	}
	
	public abstract int getComponent();
	
	public abstract int getPacketId();
	
	@Override
	public void encode(PacketBuffer out) throws Exception {
		
		// The cached header's fields are reset from getComponent and getPacketId each time,
		// replacing any values given through setHeader.
		ComponentPacket component =  getHeader();
		component.setComponentAndPacketId(this.getComponent(), this.getPacketId());
		component.encode(out);
		
	}

	private ComponentPacket header = null;
	
	public ComponentPacket getHeader() {
		if (header == null) {
			this.header = new ComponentPacket(this.getSession()); 
		}
		return this.header;
	}
	
	public void setHeader(ComponentPacket header) {
		this.header = header;
	}

	@Override
	public String toString() {
		// Before the first encode, a new header prints zero for both fields.
		return "Shared Header:" + this.getHeader().toString();
	}


}
