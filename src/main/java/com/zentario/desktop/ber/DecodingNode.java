/*
 * Base that gives every node access to the BerDecoder it uses to create children.
 */
package com.zentario.desktop.ber;

import com.zentario.desktop.codec.TlvCodec;

public class DecodingNode extends TlvCodec {

	// codecs
	private BerDecoder decoder;

	public DecodingNode(BerDecoder decoder) {
		this.decoder = decoder;
	}

	public BerDecoder getDecoder() {
		return decoder;
	}

}
