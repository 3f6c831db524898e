package com.zentario.desktop.app.remote.protocol.codec.graphics.drawing.orders.decoding.blocks.list;

import com.zentario.desktop.codec.RdpSession;
import com.zentario.desktop.counter.api.Counter;
import com.zentario.desktop.protocol.contracts.StreamHeader;

import java.nio.charset.StandardCharsets;
import java.util.LinkedList;

/**
 * Base of the glyph list orders: the decoded glyphs and the characters that may follow them.
 */
public abstract class BlockListBase extends SingleItemBlock {

	private final LinkedList<StreamHeader> items = new LinkedList<>();
	private String characters = "";

	public BlockListBase(RdpSession session) {
		super(session);
	}

	public LinkedList<StreamHeader> getItems() {
		return items;
	}

	// one UTF-16LE character for each glyph
	public void readExtraEntries(byte[] bytes, Counter count, int entries) {
		characters = new String(readBytes(bytes, count, entries * 2), StandardCharsets.UTF_16LE);
	}

	public String getCharacters() {
		return characters;
	}
}
