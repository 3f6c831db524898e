package com.zentario.gateway.proxy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.zentario.desktop.connection.session.XrdpServer;
import com.zentario.desktop.core.net.stream.cipher.DesCipher;
import com.zentario.gateway.GatewayProcess;
import com.zentario.gateway.StandInConsole;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.net.InetAddress;
import java.net.Socket;
import java.net.http.WebSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The VNC server, the FTP proxy and the xrdp bridge that the proxy identity starts, each signed in
 * to with a portal user that the stand-in's console adds, and browser sessions that its console
 * opens; both started by their own commands as the README says. The test classpath's /sec lists
 * block 127.0.0.2/31 and allow 127.0.0.3.
 */
class NativeListenersTest {
	@TempDir
	static Path dir;
	static StandInConsole standIn;
	static GatewayProcess proxy;
	static int vncPort = port(), ftpPort = port(), ftpsPort = port(), rdpPort = port(), wsPort = port();

	@BeforeAll
	static void start() throws Exception {
		standIn = new StandInConsole(dir.toFile(), Collections.emptyList());
		// a zone away from UTC, as FTP gives file times in UTC
		proxy = standIn.startProxy(dir, "-Duser.timezone=Asia/Shanghai", "-Dproxy.vnc.port=" + vncPort, "-Dproxy.ftp.port=" + ftpPort, "-Dproxy.ftp.sslPort=" + ftpsPort,
				"-Dproxy.rdp.port=" + rdpPort, "-Dproxy.websocket.port=" + wsPort);
		proxy.awaitOutput("rdp proxy server listening");
	}

	@AfterAll
	static void stop() throws Exception {
		if (proxy != null) {
			proxy.close();
		}
		if (standIn != null) {
			standIn.close();
		}
	}

	@Test
	void vncViewerSeesTargetScreenWrongPasswordAndBlockedAddressRefused() throws Exception {
		assumeTrue(new File("/usr/bin/Xvnc").canExecute() && new File("/usr/bin/xsetroot").canExecute(), "Xvnc or xsetroot missing");
		int xvncPort = port();
		String display = ":" + (100 + xvncPort % 100);
		Process xvnc = xvnc(xvncPort, "secret1");
		try {
			standIn.type("user bob pw-b v=vnc://:secret1@127.0.0.1:" + xvncPort);
			standIn.await("user bob added");
			try (Socket s = vnc("127.0.0.1")) {
				DataInputStream in = new DataInputStream(s.getInputStream());
				DataOutputStream out = new DataOutputStream(s.getOutputStream());
				in.readFully(new byte[12]);
				out.write("RFB 003.003\n".getBytes());
				assertEquals(2, in.readInt());
				byte[] challenge = new byte[16];
				in.readFully(challenge);
				DesCipher des = new DesCipher("pw-b".getBytes());
				des.crypt(challenge, 0, challenge, 0);
				des.crypt(challenge, 8, challenge, 8);
				out.write(challenge);
				assertEquals(0, in.readInt());
				out.write(1); // shared
				assertEquals(64, in.readUnsignedShort(), proxy.output());
				assertEquals(48, in.readUnsignedShort());
				in.readFully(new byte[16]);
				in.readFully(new byte[in.readInt()]);
				out.write(new byte[] {2, 0, 0, 1, 0, 0, 0, 7}); // SetEncodings: tight
				out.write(new byte[] {3, 0, 0, 0, 0, 0, 0, 64, 0, 48});
				new ProcessBuilder("xsetroot", "-display", display, "-solid", "red").start().waitFor();
				// updates (tight JPEG rectangles) until one shows the red screen
				for (int rgb = 0; (rgb >> 16 & 0xff) < 200 || (rgb >> 8 & 0xff) > 60;) {
					assertEquals(0, in.readUnsignedByte());
					in.readUnsignedByte();
					for (int rects = in.readUnsignedShort(); rects > 0; rects--) {
						in.readFully(new byte[8]);
						assertEquals(7, in.readInt());
						assertEquals(0x90, in.readUnsignedByte());
						int len = 0;
						for (int shift = 0, b = 0x80; (b & 0x80) != 0 && shift < 21; shift += 7) {
							b = in.readUnsignedByte();
							len |= (shift == 14 ? b : b & 0x7f) << shift;
						}
						byte[] jpeg = new byte[len];
						in.readFully(jpeg);
						rgb = ImageIO.read(new ByteArrayInputStream(jpeg)).getRGB(0, 0);
					}
					out.write(new byte[] {3, 1, 0, 0, 0, 0, 0, 64, 0, 48});
				}
				// a key typed in the viewer reaches the target, and the session goes on
				out.write(new byte[] {4, 1, 0, 0, 0, 0, 0, 'a', 4, 0, 0, 0, 0, 0, 0, 'a'});
				assertEquals("a", typed(xvncPort, 1));
				new ProcessBuilder("xsetroot", "-display", display, "-solid", "blue").start().waitFor();
				assertEquals(0, in.readUnsignedByte());
			}
			try (Socket s = vnc("127.0.0.1")) {
				DataInputStream in = new DataInputStream(s.getInputStream());
				in.readFully(new byte[12]);
				s.getOutputStream().write("RFB 003.008\n".getBytes());
				assertEquals(2, in.readInt());
				in.readFully(new byte[16]);
				s.getOutputStream().write(new byte[16]);
				assertEquals(1, in.readInt());
				assertEquals(-1, in.read());
			}
			try (Socket s = vnc("127.0.0.2")) {
				assertEquals(-1, s.getInputStream().read());
			}
			try (Socket s = vnc("127.0.0.3")) {
				assertEquals('R', s.getInputStream().read());
			}
		} finally {
			xvnc.destroy();
			xvnc.waitFor();
		}
	}

	@Test
	void browserTypesTextIntoVncAndRdpTargets() throws Exception {
		assumeTrue(new File("/usr/bin/Xvnc").canExecute() && XrdpServer.isInstalled(), "Xvnc or xrdp missing");
		int xvncPort = port();
		Process xvnc = xvnc(xvncPort, "hello");
		// xrdp (standard RDP security) whose login screen asks for that Xvnc's password and signs in with the one typed
		try (XrdpServer xrdp = new XrdpServer("rdp", "[vnc]\nname=vnc\nlib=libvnc.so\nusername=na\npassword=ask\nip=127.0.0.1\nport=" + xvncPort + "\n")) {
			WebSocket[] ws = new WebSocket[1];
			browser("session VNC 127.0.0.1 " + xvncPort + " - hello", ws).poll(10, TimeUnit.SECONDS);
			ws[0].sendText("s,hello", true).get();
			assertEquals("hello", typed(xvncPort, 5));
			ws[0].abort();
			assertTrue(browser("session RDP 127.0.0.1 " + xrdp.port + " tester - {\"password\":\"\"}", ws).poll(10, TimeUnit.SECONDS) != null);
			ws[0].sendText("s,hello\n", true).get();
			proxy.await("xrdp's login to Xvnc", () -> {
				try {
					return xrdp.log().contains("VNC connection complete");
				} catch (Exception e) {
					return false;
				}
			});
			// text arrives as typed (the session declares the US layout whose scan codes it sends), and keys without
			// a character (Left, Delete, F1) and Ctrl+C reach the target as those keys
			ws[0].sendText("s,a@b\"c#d\\e|f~g[k]l{m}n", true).get();
			for (String key : "65361,1 65361,0 65535,1 65535,0 65470,1 65470,0 65507,1 99,1 99,0 65507,0".split(" ")) {
				ws[0].sendText("k," + key, true).get();
			}
			Pattern keys = Pattern.compile("(?s)pressed: 0xff51.*pressed: 0xffff.*pressed: 0xffbe.*pressed: 0xffe3.*pressed: 0x63 .*released: 0xffe3");
			proxy.await("typed text, Left, Delete, F1, Ctrl+C at Xvnc", () -> {
				try {
					String log = Files.readString(dir.resolve("xvnc-" + xvncPort + ".log"));
					return keys.matcher(log).find() && Pattern.compile("pressed: 0x(\\p{XDigit}{2}) ").matcher(log).results()
							.map(m -> String.valueOf((char) Integer.parseInt(m.group(1), 16))).collect(Collectors.joining())
							.contains("a@b\"c#d\\e|f~g[k]l{m}n");
				} catch (Exception e) {
					return false;
				}
			});
			ws[0].abort();
		} finally {
			xvnc.destroy();
			xvnc.waitFor();
		}
	}

	@Test
	void browserRdpSessionAsksForTls() throws Exception {
		assumeTrue(XrdpServer.isInstalled(), "xrdp is not installed");
		try (XrdpServer xrdp = new XrdpServer("tls")) {
			WebSocket[] ws = new WebSocket[1];
			BlockingQueue<byte[]> frames = browser("session RDP 127.0.0.1 " + xrdp.port + " tester secret {\"desktopVersion\":1}", ws);
			int screen = 0;
			for (byte[] f; (f = frames.poll(3, TimeUnit.SECONDS)) != null; ) {
				screen += f.length;
			}
			ws[0].abort();
			assertTrue(screen > 5000, "no login screen: " + screen);
			// one refused as it opens (no user) tells the browser why, and is closed
			String refused = DesktopWebSocketServerTest.readUntil(browser("session RDP 127.0.0.1 " + xrdp.port, ws), "is null");
			assertTrue(refused.contains("\"username\" is null"), refused);
			standIn.await("event closed .*username.{0,2} is null");
		}
	}

	/** A browser's socket to the session the console line opens. */
	static BlockingQueue<byte[]> browser(String session, WebSocket[] ws) throws Exception {
		// past the session lines that earlier logins printed
		standIn.type("gateways");
		standIn.await("gateways: ");
		standIn.type(session);
		String token = standIn.await("session \\d+ token (\\S+)");
		return DesktopWebSocketServerTest.connect(wsPort, "?desk=" + session.split(" ")[1] + "&suKey=" + token, ws);
	}

	/** Xvnc on that loopback port with that VNC password, logging the keys it gets to xvnc-port.log. */
	static Process xvnc(int port, String password) throws Exception {
		Path file = dir.resolve("passwd-" + port);
		Process passwd = new ProcessBuilder("vncpasswd", "-f").redirectOutput(file.toFile()).start();
		passwd.getOutputStream().write((password + "\n").getBytes());
		passwd.getOutputStream().close();
		passwd.waitFor();
		return new ProcessBuilder("Xvnc", ":" + (100 + port % 100), "-rfbport", String.valueOf(port), "-localhost", "-SecurityTypes", "VncAuth",
				"-rfbauth", file.toString(), "-geometry", "64x48", "-depth", "24", "-nolisten", "tcp", "-Log", "*:stderr:30,VNCSConnST:stderr:100")
				.redirectErrorStream(true).redirectOutput(dir.resolve("xvnc-" + port + ".log").toFile()).start();
	}

	/** The characters of the first n keys the Xvnc on that port got (pressed), waiting up to 10 s for them. */
	static String typed(int port, int n) throws Exception {
		String keys = "";
		for (int i = 0; i < 100 && keys.length() < n; i++, Thread.sleep(100)) {
			keys = Pattern.compile("Key pressed: 0x(\\w+)").matcher(Files.readString(dir.resolve("xvnc-" + port + ".log"))).results()
					.map(m -> String.valueOf((char) Integer.parseInt(m.group(1), 16))).collect(Collectors.joining());
		}
		return keys;
	}

	@Test
	void lftpListsUploadsAndDownloadsForbiddenUploadAndWrongPasswordRefused() throws Exception {
		assumeTrue(new File("/usr/bin/lftp").canExecute(), "lftp missing");
		Path root = Files.createDirectories(dir.resolve("ftproot"));
		Files.writeString(root.resolve("a.txt"), "hello");
		Files.writeString(dir.resolve("up.txt"), "up");
		int targetPort = port();
		FtpServerFactory factory = new FtpServerFactory();
		ListenerFactory listener = new ListenerFactory();
		listener.setPort(targetPort);
		factory.addListener("default", listener.createListener());
		BaseUser user = new BaseUser();
		user.setName("t");
		user.setPassword("tp");
		user.setHomeDirectory(root.toString());
		user.setAuthorities(Collections.singletonList(new WritePermission()));
		factory.setUserManager(new PropertiesUserManagerFactory().createUserManager());
		factory.getUserManager().save(user);
		FtpServer target = factory.createServer();
		target.start();
		try {
			String host = "=ftp://t:tp@127.0.0.1:" + targetPort + "?fileTransScopes=";
			standIn.type("user carol pw-c f" + host + "download,upload");
			standIn.type("user dave pw-d f" + host + "download");
			standIn.await("user dave added");
			String out = lftp("carol", "pw-c", "ftp://127.0.0.1:" + ftpPort, "ls; get a.txt -o got.txt; put up.txt; quote MFMT 20200102030405 a.txt");
			assertTrue(out.contains("a.txt"), out);
			assertEquals("hello", Files.readString(dir.resolve("got.txt")));
			assertEquals(Instant.parse("2020-01-02T03:04:05Z"), Files.getLastModifiedTime(root.resolve("a.txt")).toInstant(), out);
			assertEquals("up", Files.readString(root.resolve("up.txt")));
			standIn.await("event fileHis .*UPLOAD.*up\\.txt");
			// dave may only download; over FTPS with the keystore the proxy made
			out = lftp("dave", "pw-d", "ftps://127.0.0.1:" + ftpsPort, "put up.txt -o no.txt");
			assertTrue(out.contains("551") && !Files.exists(root.resolve("no.txt")), out);
			out = lftp("carol", "wrong", "ftp://127.0.0.1:" + ftpPort, "ls");
			assertTrue(out.contains("530"), out);
		} finally {
			target.stop();
		}
	}

	@Test
	void xrdpModuleGetsTargetScreenOrRefusalDialog() throws Exception {
		assumeTrue(XrdpServer.isInstalled(), "xrdp is not installed");
		try (XrdpServer xrdp = new XrdpServer("negotiate")) {
			standIn.type("user erin pw-e r=rdp://nobody:nopw@127.0.0.1:" + xrdp.port);
			standIn.await("user erin added");
			// the login screen, 800x600 in 64-pixel tiles, not of one colour
			Set<Integer> colours = new HashSet<>();
			assertEquals(13 * 10, bridge("pw-e", colours, 130), proxy.output());
			assertTrue(colours.size() > 1);
			// a refusal: the closing dialog (400x300), its label, and the close
			assertEquals(7 * 5, bridge("wrong", colours, Integer.MAX_VALUE));
		}
	}

	/**
	 * Plays the xrdp module (protocol version 2, taking the update-state packet): handshake, the
	 * login as erin, then the tiles until the count is reached or the bridge closes; a label must
	 * be the refusal's.
	 */
	static int bridge(String password, Set<Integer> colours, int count) throws Exception {
		try (Socket socket = new Socket("127.0.0.1", rdpPort)) {
			socket.setSoTimeout(30000);
			DataOutputStream out = new DataOutputStream(socket.getOutputStream());
			DataInputStream in = new DataInputStream(socket.getInputStream());
			out.write(new byte[] {0, 2, 0, 0, 1, 0, (byte) 0xEE});
			assertEquals(0x00010000, in.readInt());
			byte[] json = ("{\"userName\":\"" + b64("erin") + "\",\"password\":\"" + b64(password)
					+ "\",\"clientIp\":\"::ffff:127.0.0.1\",\"width\":800,\"height\":600}").getBytes(StandardCharsets.UTF_8);
			out.write(0);
			out.writeShort(json.length);
			out.write(json);
			assertEquals(0x00010000, in.readInt());
			int tiles = 0;
			try {
				while (tiles < count) {
					int type = in.readUnsignedByte();
					in.readInt();
					DataInputStream body = new DataInputStream(new ByteArrayInputStream(in.readNBytes(in.readInt())));
					if (type == 1) {
						tiles++;
						body.skipBytes(13);
						colours.add(body.readInt());
					} else if (type == 239) {
						body.skipBytes(4);
						assertEquals("user name or password wrong", new String(body.readAllBytes(), StandardCharsets.UTF_8));
					}
				}
			} catch (EOFException closed) {
			}
			return tiles;
		}
	}

	static String lftp(String user, String password, String url, String commands) throws Exception {
		Process p = new ProcessBuilder("lftp", "-u", user + "," + password, "-e",
				"set net:max-retries 1; set ssl:verify-certificate no; " + commands + "; bye", url)
				.directory(dir.toFile()).redirectErrorStream(true).start();
		p.getOutputStream().close();
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		p.waitFor();
		return out;
	}

	static Socket vnc(String from) throws Exception {
		Socket s = new Socket("127.0.0.1", vncPort, InetAddress.getByName(from), 0);
		s.setSoTimeout(15000);
		return s;
	}

	static String b64(String s) {
		return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
	}

	static int port() {
		try {
			return GatewayProcess.freePort();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
