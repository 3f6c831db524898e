package com.zentario.desktop.capability.data;

import com.zentario.desktop.codec.OutboundPacket;
import com.zentario.desktop.codec.PacketBuffer;
import com.zentario.desktop.codec.RdpSession;
import com.zentario.desktop.capability.data.types.Capability;
import com.zentario.desktop.capability.data.types.VersionCapability;
import com.zentario.desktop.counter.api.Counter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wraps one capability as type, length, then payload. Decode builds a VersionCapability only for
 * type 1.
 */
public class CapabilityBlock extends OutboundPacket {

	private static final Logger log9 = LoggerFactory.getLogger(CapabilityBlock.class);

	public CapabilityBlock(RdpSession session) {
		super(session);
	}

	@Override
	public void encode(PacketBuffer out) throws Exception {
		Capability c = getCapability();

		byte[] pack = c.toBytes();

		out.write(intToBytesPair(c.getType(), true));
		out.write(intToBytesPair(pack.length, true));
		out.write(pack);

	}

	@Override
	public void decode(byte[] data, Counter position) throws Exception {

		int type = readIntCursor(data, position, true);
		// The length field includes the 4 bytes of type and length
		int length = readIntCursor(data, position, true) - 4;
		// Example: a length field of 12 leaves 8 payload bytes. The position moves past them
		// whatever the type.
		byte[] val = this.readBytes(data, position, length);

		if (type == 1) {
			this.setCapability(new VersionCapability(getSession()));
			// The val array holds only the payload, so it is read with its own cursor instead of
			// position.
			this.getCapability().decode(val, newCursor());
		} else {
			// The capability keeps its previous value here, which is null unless it was set
			// earlier.
			log9.warn("Unknown Type " + type);
		}
	}

	public Capability getCapability() {
		return capability;
	}

	public void setCapability(Capability capability) {
		this.capability = capability;
	}

	@Override
	public String toString() {
		Capability val = getCapability();

		if (val != null) {

			String type = val.getClass().getSimpleName();
			return type + ": " + val.toString();
		} else {
			return "Capability Data is null";
		}

	}

	Capability capability = null;

}
