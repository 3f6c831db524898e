/*
 * Payload-free capability body of type 4: writeBody emits nothing and decode ignores its input,
 * leaving the shared counter untouched.
 */
package com.zentario.desktop.rdp.capabilities;

import com.zentario.desktop.codec.PacketBuffer;
import com.zentario.desktop.codec.RdpSession;
import com.zentario.desktop.smb.context.base.CreateContext;
import com.zentario.desktop.counter.api.Counter;

public class ReservedCapability extends CreateContext
{
	public ReservedCapability(RdpSession parent)
	{
		super(parent);
	}

	@Override
	public int getBodyType()
	{
		return 4;
	}

	@Override
	public void writeBody(PacketBuffer ret) {
	}

	@Override
	public void decode(byte[] data, Counter counter)
	{
	}
}
