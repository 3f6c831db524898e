package com.zentario.desktop.rdp.client.osversion.entry;

import com.zentario.desktop.codec.RdpSession;
import com.zentario.desktop.a.b.f.c.c.f.d.k.a.status.TypedDataBlock;

public class OsVersionEntry extends TypedDataBlock {
	// Constructor
	public OsVersionEntry(RdpSession session) {
		super(session);
	}

	@Override
	public int defaultType() {
		return 14;
	}
}
