/*
 * Capability body of type 3 that carries no payload: writeBody adds no bytes and decode reads
 * none, so the caller's counter is left exactly where it was.
 */
package com.zentario.desktop.rdp.capabilities;

import com.zentario.desktop.codec.PacketBuffer;
import com.zentario.desktop.codec.RdpSession;
import com.zentario.desktop.smb.context.base.CreateContext;
import com.zentario.desktop.counter.api.Counter;

public class FillerCapability extends CreateContext
{
	public FillerCapability(RdpSession parent)
	{
		super(parent);
	}

	@Override
	public int getBodyType()
	{
		return 3;
	}

	@Override
	public void writeBody(PacketBuffer ret) {
	}

	@Override
	public void decode(byte[] data, Counter counter)
	{
	}

}
