package com.zentario.desktop.codec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.zentario.desktop.api.cmd.Command;
import com.zentario.desktop.api.constant.DeskProtocol;
import com.zentario.desktop.api.consumer.NativeConsumerAdapter;
import com.zentario.desktop.api.exception.ZentarioException;
import com.zentario.desktop.api.vo.TransEnvironment;
import com.zentario.desktop.cache.DesktopCommandRenderer;
import com.zentario.desktop.client.rdp.core.codec.protocol.message.input.data.body.events.packet.types.KeyboardEvent;
import com.zentario.desktop.client.rdp.core.codec.protocol.message.input.data.body.events.packet.types.MouseEvent;
import com.zentario.desktop.command.Frame;
import com.zentario.desktop.command.SizeCommand;
import com.zentario.desktop.connection.session.XrdpServer;
import com.zentario.desktop.protocol.block.DataSlice;
import com.zentario.desktop.quantize.CommandParser;
import com.zentario.desktop.rdp.channel.io.IoChannel;
import com.zentario.desktop.util.ByteBlock;
import com.zentario.desktop.util.ClientCallbacks;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The connection sequence against Debian's xrdp on loopback: negotiation, MCS, security, client
 * info, licensing and the capability exchange, then input that makes the login screen redraw.
 */
class RdpSessionXrdpTest {
	static XrdpServer xrdp;
	/** Pointer shapes the sessions received, decoded from the server's pointer updates. */
	static final AtomicInteger POINTERS = new AtomicInteger();

	@BeforeAll
	static void start() throws Exception {
		assumeTrue(XrdpServer.isInstalled(), "xrdp is not installed");
		xrdp = new XrdpServer("negotiate");
	}

	@AfterAll
	static void stop() {
		if (xrdp != null) {
			xrdp.close();
		}
	}

	static RdpSession session(int port, int rdpVersion, String password, AtomicInteger frames) {
		return session(port, rdpVersion, password, frames, c -> {
		});
	}

	/** A session whose connection counts the server frames it reads, handing its drawing commands to sink. */
	static RdpSession session(int port, int rdpVersion, String password, AtomicInteger frames, Consumer<Command> sink) {
		RdpSession session = new RdpSession(new ClientCallbacks() {
			public void send(Command command) {
				sink.accept(command);
			}

			public void onConnected() {
			}

			public void onClosed(boolean byServer, String message) {
			}

			public void setPointer(BufferedImage image, int x, int y, int cacheIndex) {
				if (image != null && image.getWidth() == 32) {
					POINTERS.incrementAndGet();
				}
			}

			public void sendStatus(int code, String message) {
			}

			public void deliverImage(BufferedImage image, Rectangle area) {
			}
		});
		TransEnvironment env = new TransEnvironment();
		env.setUserName("tester");
		env.setPassword(password);
		session.setTransEnvironment(env);
		session.setHost("127.0.0.1");
		session.setPort(port);
		session.setUsername("tester");
		session.setPassword(password);
		session.setRdpVersion(rdpVersion);
		session.connection = new RdpConnection(session) {
			@Override
			public ByteBlock receive() throws IOException {
				ByteBlock block = super.receive();
				frames.incrementAndGet();
				return block;
			}
		};
		return session;
	}

	/** Waits until the server's Demand Active was answered and the licensing phase is over. */
	static void awaitActivation(RdpSession session) throws InterruptedException {
		for (int i = 0; i < 200 && !(session.getConnectionState() == 2 && session.getIoChannel() != null
				&& session.getIoChannel().getChannelId() != 0); i++) {
			Thread.sleep(50);
		}
		assertEquals(2, session.getConnectionState());
		assertTrue(session.getIoChannel().getChannelId() != 0, "no share id from the Demand Active PDU");
	}

	/** Waits until no frame has come for 500 ms. */
	static int quiet(AtomicInteger frames) throws InterruptedException {
		int last = -1;
		for (int i = 0; i < 20 && last != frames.get(); i++) {
			last = frames.get();
			Thread.sleep(500);
		}
		return last;
	}

	@Test
	void standardSecurityActivatesAndTakesInput() throws Exception {
		AtomicInteger frames = new AtomicInteger();
		// No password: xrdp shows its login screen and waits for the user.
		RdpSession session = session(xrdp.port, 0, "", frames);
		// A native client gets each fast-path frame decrypted and framed anew: header 0, then its own length.
		AtomicInteger relayed = new AtomicInteger(), badFrames = new AtomicInteger();
		session.setNativeConsumer(new NativeConsumerAdapter() {
			@Override
			public void onRDPFastPathBytes(DataSlice d) {
				byte[] b = d.getData();
				int o = d.getOffset(), len = (b[o + 1] & 0x80) != 0 ? (b[o + 1] & 0x7f) << 8 | b[o + 2] & 0xff : b[o + 1];
				(b[o] == 0 && d.getLength() == len ? relayed : badFrames).incrementAndGet();
			}
		});
		try {
			assertTrue(session.connect());
			awaitActivation(session);
			int before = quiet(frames);
			assertTrue(POINTERS.get() > 0, "no pointer shape from the server");
			assertTrue(relayed.get() > 0 && badFrames.get() == 0, relayed + " frames relayed, " + badFrames + " bad");
			IoChannel io = session.getIoChannel();
			io.sendInputEvent(new MouseEvent(session, 300, 300, 0x0800));
			for (int scancode : new int[] { 0x1e, 0x30, 0x2e }) {
				io.sendInputEvent(new KeyboardEvent(session, scancode, 0));
				io.sendInputEvent(new KeyboardEvent(session, scancode, 0x8000));
			}
			// The typed characters appear in the user name box, so the server draws again.
			assertTrue(quiet(frames) > before, "no screen update after the input");
		} finally {
			session.disconnect();
		}
	}

	/**
	 * xrdp's login screen, drawn from the session's commands as a recording's player draws them,
	 * matches the screen the session decoded and xrdp.ini's colours.
	 */
	@Test
	void loginScreenRendersFromCommands() throws Exception {
		AtomicInteger frames = new AtomicInteger();
		List<Command> sent = new CopyOnWriteArrayList<>();
		RdpSession session = session(xrdp.port, 0, "", frames, sent::add);
		BufferedImage decoded;
		try {
			assertTrue(session.connect());
			awaitActivation(session);
			quiet(frames);
			decoded = session.getOrderSender().getImage();
		} finally {
			session.disconnect();
		}
		DesktopCommandRenderer player = new DesktopCommandRenderer(DeskProtocol.RDP);
		sent.add(0, new SizeCommand(800, 600));
		List<Rectangle> jpegs = new ArrayList<>();
		for (Command c : sent) {
			player.renderCommand(CommandParser.createCommand(c.getDataBuffer(), c.getDataLen(), null, 0));
			if (c instanceof Frame) {
				jpegs.add(c.getBounds());
			}
		}
		BufferedImage screen = player.getScreenImage();
		// 16 bpp keeps the top bits of xrdp.ini's blue=009cb5 (background) and grey=dedede (login box)
		assertTrue(difference(0x009cb5, screen.getRGB(10, 10)) < 8, Integer.toHexString(screen.getRGB(10, 10)));
		assertTrue(difference(0xdedede, screen.getRGB(400, 420)) < 8, Integer.toHexString(screen.getRGB(400, 420)));
		// frames are JPEG tiles: close on average; every other pixel is the decoded one
		for (Rectangle r : jpegs) {
			long sum = 0;
			for (int y = r.y; y < r.y + r.height; y++) {
				for (int x = r.x; x < r.x + r.width; x++) {
					sum += difference(decoded.getRGB(x, y), screen.getRGB(x, y));
				}
			}
			assertTrue(sum < 16L * r.width * r.height, "frame " + r);
		}
		for (int y = 0; y < 600; y++) {
			for (int x = 0; x < 800; x++) {
				int px = x, py = y;
				if (jpegs.stream().noneMatch(r -> r.contains(px, py))) {
					assertTrue(difference(decoded.getRGB(x, y), screen.getRGB(x, y)) < 8, "pixel " + x + "," + y);
				}
			}
		}
	}

	/** The largest difference of the two colours' channels. */
	static int difference(int rgb1, int rgb2) {
		int d = 0;
		for (int shift = 0; shift < 24; shift += 8) {
			d = Math.max(d, Math.abs((rgb1 >> shift & 0xff) - (rgb2 >> shift & 0xff)));
		}
		return d;
	}

	@Test
	void tlsActivates() throws Exception {
		RdpSession session = session(xrdp.port, 1, "secret", new AtomicInteger());
		try {
			assertTrue(session.connect());
			assertTrue(session.getConnection().getSocket() instanceof javax.net.ssl.SSLSocket);
			awaitActivation(session);
		} finally {
			session.disconnect();
		}
	}

	/** NLA against FreeRDP's shadow server (Debian freerdp2-shadow-x11) on an Xvfb display. */
	@Test
	void nlaActivates() throws Exception {
		assumeTrue(new File("/usr/bin/freerdp-shadow-cli").canExecute() && new File("/usr/bin/Xvfb").canExecute(),
				"freerdp-shadow-cli or Xvfb is not installed");
		File sam = File.createTempFile("sam", ".txt");
		// NT hash of the password Secret1.
		Files.write(sam.toPath(), "tester::00000000000000000000000000000000:ed50bdc9faa370e31ac4ee119fd51f48:::\n".getBytes());
		// Xvfb picks a free display and writes its number once it accepts clients.
		Process xvfb = new ProcessBuilder("/usr/bin/Xvfb", "-displayfd", "1", "-screen", "0", "800x600x24")
				.redirectError(ProcessBuilder.Redirect.DISCARD).start();
		Process[] shadow = new Process[1];
		try {
			String display = new BufferedReader(new InputStreamReader(xvfb.getInputStream())).readLine();
			ZentarioException wrong = assertThrows(ZentarioException.class,
					() -> shadowSession(display, sam, shadow, "wrong").connect());
			assertTrue(wrong.getMessage().startsWith("[151]"), wrong.getMessage());
			RdpSession session = shadowSession(display, sam, shadow, "Secret1");
			try {
				assertTrue(session.connect());
				awaitActivation(session);
			} finally {
				session.disconnect();
			}
		} finally {
			if (shadow[0] != null) {
				shadow[0].destroy();
				shadow[0].waitFor();
			}
			xvfb.destroy();
			xvfb.waitFor();
			sam.delete();
		}
	}

	/** A session to a shadow server started afresh on a new port (one may stop listening after a login, or not come up). */
	static RdpSession shadowSession(String display, File sam, Process[] shadow, String password) throws Exception {
		for (int attempt = 0; ; attempt++) {
			if (shadow[0] != null) {
				shadow[0].destroy();
				shadow[0].waitFor();
			}
			int port;
			try (ServerSocket s = new ServerSocket(0)) {
				port = s.getLocalPort();
			}
			ProcessBuilder pb = new ProcessBuilder("/usr/bin/freerdp-shadow-cli", "/port:" + port,
					"/bind-address:127.0.0.1", "/sec:nla", "/sam-file:" + sam);
			pb.environment().put("DISPLAY", ":" + display);
			shadow[0] = pb.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
			// watched with ss, not by connecting: a probe connection can upset the shadow server
			for (int i = 0; i < 200; i++) {
				Process ss = new ProcessBuilder("ss", "-Hltn", "sport = :" + port).start();
				if (ss.getInputStream().readAllBytes().length > 0) {
					return session(port, 2, password, new AtomicInteger());
				}
				Thread.sleep(50);
			}
			if (attempt == 3) {
				return session(port, 2, password, new AtomicInteger());
			}
		}
	}

	@Test
	void refusedProtocolAndClosedPort() throws Exception {
		try (XrdpServer tlsOnly = new XrdpServer("tls")) {
			// NLA is not offered by xrdp: it answers with a negotiation failure.
			ZentarioException refused = assertThrows(ZentarioException.class,
					() -> session(tlsOnly.port, 2, "secret", new AtomicInteger()).connect());
			assertTrue(refused.getMessage().startsWith("[151]"), refused.getMessage());
		}
		int port;
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		ZentarioException closed = assertThrows(ZentarioException.class,
				() -> session(port, 0, "", new AtomicInteger()).connect());
		assertTrue(closed.getMessage().startsWith("[103]"), closed.getMessage());
	}
}
