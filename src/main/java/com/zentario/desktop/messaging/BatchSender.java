/*
 * Wraps each queued input event in an input packet and appends it to a pending list. The whole
 * list then goes over the channel in one dispatch once onQueueEmpty runs. enqueue(InputEvent)
 * passes the event as a one-element array, which process reads back as data[0].
 */
package com.zentario.desktop.messaging;

import com.zentario.desktop.codec.RdpSession;
import com.zentario.desktop.rdp.channel.io.IoChannel;
import com.zentario.desktop.client.rdp.core.codec.protocol.message.input.data.body.events.ItemList;
import com.zentario.desktop.client.rdp.core.codec.protocol.message.input.data.body.events.packet.InputPacket;
import com.zentario.desktop.client.rdp.core.codec.protocol.message.input.data.body.events.packet.types.InputEvent;

public class BatchSender extends BaseSender
{
	IoChannel channel = null;
	/**
	 * Null between sends; the first event after a send creates it.
	 */
	ItemList batch = null;
	
	public BatchSender(RdpSession session, IoChannel channel) 
	{
		super(session);
		this.channel = channel;
	}
	
	public void enqueue(InputEvent ev)
	{
		enqueue(new Object[] { ev });
	}
	
	@Override
	public void process(Object[] data) 
	{		
		RdpSession session = getContext();

		if(data != null)
		{
			// Collect queued events into one batch until the queue runs empty
			if(batch == null)
			{
				batch = new ItemList(session);
			}
			
			final InputPacket p = new InputPacket(session);
			p.setEvent((InputEvent)data[0]);			
			batch.getItems().add(p);
		}
	}
	
	@Override
    public void onQueueEmpty() throws Exception
	{		
		super.onQueueEmpty();
		
		// Send the collected batch, if any
		if(batch != null && batch.getItems().size() > 0)
		{
			channel.dispatch(batch, channel, channel);		
		}
		
		// Cleared even when nothing was sent, so each send starts from a fresh list.
		batch = null;		
	}
	
}
