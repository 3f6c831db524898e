package com.zentario.desktop.a.b.f.c.c.f.d.i.b.container;

import com.zentario.desktop.codec.OutboundPacket;
import com.zentario.desktop.codec.PacketBuffer;
import com.zentario.desktop.codec.RdpSession;

import java.io.IOException;

public abstract class ContainerBlock extends OutboundPacket {

	TypedBlock inner = null;

	public ContainerBlock(RdpSession ctx) {
		super(ctx);
	}

	public abstract int getType();

	/**
	 * Override to write the body of the container
	 */
	public abstract void writeBody(PacketBuffer out) throws IOException;

	@Override
	public void encode(PacketBuffer out) throws IOException {

		PacketBuffer payload = newOutputBuffer();
		this.writeBody(payload);

		/* extract the contents of the payload buffer and close it */
		byte[] data = payload.toByteArray();
		payload.close();
		final TypedBlock inner = this.getInner();
		inner.setType(this.getType());
		inner.setData(data);
		inner.encode(out);

	}

	public TypedBlock getInner() {
		if (this.inner == null) {
			this.inner = new TypedBlock(this.getContext());
		}
		return inner;
	}

	public void setInner(TypedBlock inner) {
		this.inner = inner;
	}

}
