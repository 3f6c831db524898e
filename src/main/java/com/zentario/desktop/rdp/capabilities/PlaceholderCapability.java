/*
 * Capability body of type 5 with no payload: nothing is written on encode, and decode consumes no
 * bytes, so the counter keeps its position.
 */
package com.zentario.desktop.rdp.capabilities;

import com.zentario.desktop.codec.PacketBuffer;
import com.zentario.desktop.codec.RdpSession;
import com.zentario.desktop.smb.context.base.CreateContext;
import com.zentario.desktop.counter.api.Counter;

public class PlaceholderCapability extends CreateContext
{
	public PlaceholderCapability(RdpSession parent)
	{
		super(parent);
	}

	@Override
	public int getBodyType()
	{
		return 5;
	}

	@Override
	public void writeBody(PacketBuffer ret) {
	}

	@Override
	public void decode(byte[] data, Counter counter)
	{
	}
}
