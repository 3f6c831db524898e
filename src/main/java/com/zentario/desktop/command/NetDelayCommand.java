/*
 * Builds an outgoing command carrying a delay value: a short type id, a version byte, the delay
 * and a timestamp, each long written in that order.
 */
package com.zentario.desktop.command;

import com.zentario.desktop.api.cmd.Command;
import com.zentario.desktop.api.constant.CommandType;
import com.zentario.desktop.io.DataWriter;

import java.io.IOException;

public class NetDelayCommand extends Command {

	private long delay;

	public NetDelayCommand(long delay) {
		super(0);
		this.delay = delay;
	}

	@Override
	public CommandType getType() {
		return CommandType.NET_DELAY;
	}

	@Override
	protected synchronized void encodeByteData() throws IOException {
		if (encoded) {
			return;
		}

		DataWriter headerOut = new DataWriter(byteDataOut);

		headerOut.writeShort(getType().getId());
		headerOut.writeByte(version);
		headerOut.writeLong(delay);
		// Time is read on the first encode only; the encoded guard keeps later calls from
		// refreshing it.
		headerOut.writeLong(System.currentTimeMillis());

		headerOut.flush();

		encoded = true;
	}

}
