package com.zentario.desktop.irp.header;

import com.zentario.desktop.codec.OutboundPacket;
import com.zentario.desktop.codec.PacketBuffer;
import com.zentario.desktop.codec.RdpSession;
import com.zentario.desktop.clipboard.redirect.RdpdrChannel;
import com.zentario.desktop.protocol.contracts.SessionFactory2;
import com.zentario.desktop.a.b.f.c.c.f.h.a.b.option.OptionBase;
import com.zentario.desktop.counter.api.Counter;

import java.io.IOException;

/**
 * This is the base for bodies sent after a CapabilityName header. Subclasses supply getType and
 * writeBody.
 */
public abstract class AbstractCapability extends OutboundPacket implements SessionFactory2 {

	public AbstractCapability(RdpSession session) {
		super(session);
	}

	CapabilityName header = null;
	RdpdrChannel rdpdrChannel = null;

	/**
	 * The type of request
	 */
	public abstract int getType();

	public abstract void writeBody(PacketBuffer out) throws IOException;

	/**
	 * Encode the body and write it to the outbound, preceded by the header
	 */
	@Override
	public void encode(PacketBuffer out) throws IOException {
		// The body is buffered first so its length is known before the header is written.
		PacketBuffer body = newOutputBuffer();

		writeBody(body);

		byte[] bodyPayload = body.toByteArray();

		body.close();

		// The header is cached, so only vendorId and flags are rewritten here. productId and label
		// keep their earlier values.
		CapabilityName hdr = getHeader();
		hdr.setVendorId(this.getType());
		// The header's flags field carries the body length. Example: a 12-byte body gives flags
		// 12.
		hdr.setFlags(bodyPayload.length);
		hdr.encode(out);

		out.write(bodyPayload);
	}

	/**
	 * Does nothing by default.
	 */
	@Override
	public void decode(byte[] data, Counter position) {
	}

	public void handleData(byte[] data, Counter position, int rest, IrpRequestHeader irpHeader,
			RdpdrChannel context) {

	}

	/**
	 * Creates an option from the channel and lets subclasses configure it.
	 */
	@Override
	public OptionBase open(OutboundPacket factory, OutboundPacket one) {
		OptionBase opt = null;

		// The first call fetches the session's remote app channel and reuses it after that.
		opt = this.getRdpdrChannel().createMessage();

		configure(factory, opt, one);

		return opt;
	}

	public void configure(OutboundPacket h, OptionBase o, OutboundPacket h2) {

	}

	/**
	 * The first call returns 1. At Integer.MAX_VALUE the count wraps to 1, so it never returns 0
	 * or a negative value.
	 */
	public int nextSequence() {
		int ret = getSequence();

		if (ret == Integer.MAX_VALUE) {
			ret = 0;
		}

		ret++;

		setSequence(ret);

		return ret;
	}

	public void reset() {

	}

	public CapabilityName getHeader() {
		if (header == null) {
			header = new CapabilityName(this.getSession());

		}
		return header;
	}

	public void setHeader(CapabilityName header) {
		this.header = header;
	}

	public RdpdrChannel getRdpdrChannel() {
		if (rdpdrChannel == null) {
			rdpdrChannel = this.getSession().getRemoteAppChannel();
		}
		return rdpdrChannel;
	}

	public int getSequence() {
		return sequence;
	}

	public void setSequence(int sequence) {
		this.sequence = sequence;
	}

	int sequence = 0;
}
