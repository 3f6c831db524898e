package com.zentario.desktop.clipboard.redirect;

import static com.zentario.desktop.clipboard.redirect.ChannelTestSession.bytes;
import static com.zentario.desktop.clipboard.redirect.ChannelTestSession.s;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import com.zentario.desktop.api.vo.TransEnvironment;

import org.junit.jupiter.api.Test;

/**
 * RemoteApp (MS-RDPERP): the client's exec order is sent with the session's program instead.
 */
class RailChannelTest {
	@Test
	void execOrderCarriesTheSessionsProgramAndArguments() throws Exception {
		ChannelTestSession session = new ChannelTestSession(new TransEnvironment());
		RailChannel channel = session.register(new RailChannel(session), 1007);
		// an exec order (type 1) with empty fields
		byte[] exec = bytes(1, 0, 0, 0, 0);

		session.setWorkingDir("C:\\app\\run.exe -a -b");
		channel.onChunk(exec.length, 3, exec);
		// type, length, flags, then the lengths of path, working directory and arguments
		assertArrayEquals(bytes(s(1), s(50), s(0), s(28), s(0), s(10), "C:\\app\\run.exe", "-a -b"), session.sent.get(0));

		session.setWorkingDir("\"C:\\Program Files\\run.exe\" -a");
		channel.onChunk(exec.length, 3, exec);
		assertArrayEquals(bytes(s(1), s(64), s(0), s(48), s(0), s(4), "C:\\Program Files\\run.exe", "-a"), session.sent.get(1));
	}
}
