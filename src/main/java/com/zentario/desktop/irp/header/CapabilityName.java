package com.zentario.desktop.irp.header;

import com.zentario.desktop.codec.OutboundPacket;
import com.zentario.desktop.codec.PacketBuffer;
import com.zentario.desktop.codec.RdpSession;
import com.zentario.desktop.counter.api.Counter;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * The order is vendorId, productId, an 8-byte label, then flags. Decode reads them in that order.
 */
public class CapabilityName extends OutboundPacket {

	int vendorId = 0;
	int productId = 0;
	String label = "";
	int flags = 0;
	
	public CapabilityName(RdpSession session) {
		super(session);
	}

	@Override
	public void encode(PacketBuffer out) throws IOException {
		out.write(intToBytesQuad(this.getVendorId(), true));
		out.write(intToBytesQuad(this.getProductId(), true));
		out.write(getNameBytes());
		out.write(intToBytesQuad(this.getFlags(), true));
	}

	@Override
	public void decode(byte[] data, Counter position) {
		setVendorId(readLongLow(data, position, true));
		setProductId(readLongLow(data, position, true));
		// The decoded label goes through setLabel, so a received space comes back as '_'.
		setLabel(new String(readBytes(data, position, 8), StandardCharsets.US_ASCII));
		setFlags(readLongLow(data, position, true));
	}

	public byte[] getNameBytes() {
		// Any slot of ret beyond the label keeps whatever encodeValue(8) put there. Labels longer
		// than ret are cut off.
		byte[] ret = this.encodeValue(8);
		// Characters outside ASCII are encoded as '?' by the US_ASCII charset.
		byte[] lbl = getLabel().getBytes(StandardCharsets.US_ASCII);

		for (int i = 0; i < ret.length && i < lbl.length; i++) {
			ret[i] = lbl[i];
		}
		return ret;
	}
	
	public int getVendorId() {
		return vendorId;
	}

	public void setVendorId(int vendorId) {
		this.vendorId = vendorId;
	}

	public int getProductId() {
		return productId;
	}

	public void setProductId(int productId) {
		this.productId = productId;
	}

	public String getLabel() {
		return label;
	}

	// The name is 8 characters with all invalid char replaced with _
	public void setLabel(String label) {
		this.label = label;

		// Replacement happens before truncation. Example: "my file.txt" becomes "my_file.txt" and
		// then "my_file.".
		for (char c : invalidChars) {
			this.label = this.label.replace(c, '_');
		}

		if (this.label.length() > 8) {
			// Only truncated labels are trimmed. Spaces are already gone by then, so this strips
			// other control characters such as tabs.
			this.label = this.label.substring(0, 8).trim();
		}
	}

	public int getFlags() {
		return flags;
	}

	public void setFlags(int flags) {
		this.flags = flags;
	}
	
	static char[] invalidChars = { '<', '>', '"', '/', '\\', '|', ' ', '\r', '\n' };

}
