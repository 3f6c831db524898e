package com.zentario.desktop.clipboard.redirect;

import static com.zentario.desktop.clipboard.redirect.ChannelTestSession.bytes;
import static com.zentario.desktop.clipboard.redirect.ChannelTestSession.receive;
import static com.zentario.desktop.clipboard.redirect.ChannelTestSession.s;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.zentario.desktop.api.vo.TransEnvironment;
import com.zentario.desktop.command.ClipboardCommand;

import org.junit.jupiter.api.Test;

/**
 * Clipboard text both ways through the cliprdr channel, with the PDUs of MS-RDPECLIP (each sent
 * PDU ends with 4 bytes of padding).
 */
class ClipboardRedirectChannelTest {
	static final byte[] PAD = new byte[4];

	@Test
	void textBothWays() throws Exception {
		ChannelTestSession session = new ChannelTestSession(new TransEnvironment());
		ClipboardRedirectChannel channel = session.register(new ClipboardRedirectChannel(session, 15), 1004);

		// Clipboard Capabilities (general: version 2, long format names) need no answer
		receive(channel, bytes(s(7), s(0), 16, s(1), s(0), s(1), s(12), 2, 2));
		assertEquals(0, session.sent.size());

		// Monitor Ready: the client answers with its (empty) format list
		receive(channel, bytes(s(1), s(0), 0));
		assertArrayEquals(bytes(s(2), s(0), 0, PAD), session.sent.remove(0));

		// The server copied Unicode text: response OK, then the data is asked for
		receive(channel, bytes(s(2), s(0), 36, 13, new byte[32]));
		assertArrayEquals(bytes(s(3), s(1), 0, PAD), session.sent.remove(0));
		assertArrayEquals(bytes(s(4), s(0), 4, 13, PAD), session.sent.remove(0));

		receive(channel, bytes(s(5), s(1), 6, "hé\0"));
		assertEquals("hé", ((ClipboardCommand) session.instructions.get(0)).getText());

		// The gateway's user copied text: it is announced, and sent when the server asks
		session.pushClipboardText("a\nb");
		assertArrayEquals(bytes(s(2), s(0), 36, 13, new byte[32], PAD), session.sent.remove(0));
		receive(channel, bytes(s(4), s(0), 4, 13));
		assertArrayEquals(bytes(s(5), s(1), 10, "a\r\nb\0", PAD), session.sent.remove(0));
		assertEquals(0, session.sent.size());
	}
}
