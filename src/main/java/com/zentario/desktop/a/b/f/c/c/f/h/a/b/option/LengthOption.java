package com.zentario.desktop.a.b.f.c.c.f.h.a.b.option;

import com.zentario.desktop.codec.RdpSession;

/**
 * Basic security header: flags only, used while no encryption is negotiated.
 */
public class LengthOption extends OptionBase {

	public LengthOption(RdpSession session, int flags) {
		super(session, flags);
	}

	@Override
	public int getType() {
		return 0;
	}

	@Override
	public int getLength() {
		return 4;
	}
}
