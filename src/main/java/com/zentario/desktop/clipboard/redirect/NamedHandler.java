/*
 * Channel handler that holds only a channel name given at construction and reported by
 * defaultName. Its open yields no message and its handleData drops whatever arrives, so the only
 * sending path is the dispatch and writeData it inherits from BaseHandler.
 */
package com.zentario.desktop.clipboard.redirect;

import com.zentario.desktop.codec.OutboundPacket;
import com.zentario.desktop.codec.RdpSession;
import com.zentario.desktop.remote.rdp.client.codec.channel.BaseHandler;
import com.zentario.desktop.a.b.f.c.c.f.h.a.b.option.OptionBase;
import com.zentario.desktop.counter.api.Counter;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.NoSuchPaddingException;

public class NamedHandler extends BaseHandler {

	private String name;

	/**
	 * @param session
	 */
	public NamedHandler(RdpSession session, String name2) {
		super(session);
		name = name2;
	}

	/**
	 * @param request
	 * @return null
	 */
	@Override
	public OptionBase open(OutboundPacket request, OutboundPacket lastPacket) throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, IOException, Exception {
		// No per-packet message is created, so BaseHandler.dispatch passes null as the message to
		// writeData when this handler is the protocol.
		return null;
	}

	/**
	 * Received data is ignored.
	 */
	@Override
	public void handleData(byte[] b, Counter rdpResponseCursor, int dataEnd, OptionBase response) throws Exception {

	}

	@Override
	public String defaultName() {
		return name;
	}

}
