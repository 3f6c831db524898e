package com.zentario.desktop.clipboard.redirect;

import static com.zentario.desktop.clipboard.redirect.ChannelTestSession.bytes;
import static com.zentario.desktop.clipboard.redirect.ChannelTestSession.receive;
import static com.zentario.desktop.clipboard.redirect.ChannelTestSession.s;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import com.zentario.desktop.api.vo.TransEnvironment;

import org.junit.jupiter.api.Test;

/**
 * Sound negotiation (MS-RDPEA): the server's formats are answered with a list of none.
 */
class RdpsndChannelTest {
	@Test
	void answersServerFormatsWithNone() throws Exception {
		ChannelTestSession session = new ChannelTestSession(new TransEnvironment());
		RdpsndChannel channel = session.register(new RdpsndChannel(session), 1006);

		// Server Audio Formats and Version with one PCM format (44.1 kHz, 16 bits, stereo)
		byte[] pcm = bytes(s(1), s(2), 44100, 176400, s(4), s(16), s(0));
		receive(channel, bytes(new byte[] { 7, 0 }, s(38), 0, 0, 0, s(0), s(1), new byte[] { 0 }, s(6), new byte[] { 0 }, pcm));
		assertArrayEquals(bytes(new byte[] { 7, 0 }, s(20), 0, 0, 0, s(0), s(0), new byte[] { 0 }, s(6), new byte[] { 0 }),
				session.sent.get(0));
	}
}
