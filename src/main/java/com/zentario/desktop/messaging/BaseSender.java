/*
 * Keeps the session given at construction so queue-worker subclasses can reach it through
 * getContext.
 */
package com.zentario.desktop.messaging;

import com.zentario.desktop.codec.RdpSession;

import com.zentario.desktop.clip.file.QueueWorker;

public abstract class BaseSender extends QueueWorker
{
	private RdpSession context;
	
	public BaseSender(RdpSession context)
	{
		this.context = context;
	}
	
	public RdpSession getContext()
	{
		return context;
	}

}
