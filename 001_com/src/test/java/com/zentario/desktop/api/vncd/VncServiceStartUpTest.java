package com.zentario.desktop.api.vncd;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.zentario.desktop.api.DesktopServiceFactory;
import com.zentario.desktop.api.constant.DeskProtocol;
import com.zentario.desktop.api.handlers.CloudDesktopHandler;
import com.zentario.desktop.api.handlers.DesktopHandlerFactory;
import com.zentario.desktop.api.vo.TransEnvironment;
import com.zentario.desktop.core.net.stream.cipher.DesCipher;
import com.zentario.desktop.util.JsonUtils;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * An RFB client in the test logs in to the VNC listener with VNC authentication (the handler plays
 * the management server and checks the response with DesCipherHelper) and sees the screen of
 * Debian's Xvnc (painted red by xsetroot) in JPEG tiles. The test classpath's /sec lists block
 * 127.0.0.2/31 and allow 127.0.0.3.
 */
class VncServiceStartUpTest {

	@TempDir
	static Path dir;
	static Process xvnc;
	static int vncPort;
	static VncServiceStartUp vnc;

	@BeforeAll
	static void start() throws Exception {
		assumeTrue(new File("/usr/bin/Xvnc").canExecute() && new File("/usr/bin/vncpasswd").canExecute()
				&& new File("/usr/bin/xsetroot").canExecute(),
				"tigervnc-standalone-server, tigervnc-tools or x11-xserver-utils not installed");
		vncPort = freePort();
		File passwd = dir.resolve("passwd").toFile();
		Process p = new ProcessBuilder("vncpasswd", "-f").redirectOutput(passwd).start();
		p.getOutputStream().write("secret1\n".getBytes());
		p.getOutputStream().close();
		p.waitFor();
		xvnc = new ProcessBuilder("Xvnc", ":" + (100 + vncPort % 100), "-rfbport", String.valueOf(vncPort), "-localhost",
				"-SecurityTypes", "VncAuth", "-rfbauth", passwd.getPath(), "-geometry", "64x48", "-depth", "24", "-nolisten", "tcp")
				.redirectErrorStream(true).redirectOutput(dir.resolve("xvnc.log").toFile()).start();
		for (int i = 0; i < 50; i++) {
			try (Socket s = new Socket("127.0.0.1", vncPort)) {
				break;
			} catch (Exception e) {
				Thread.sleep(100);
			}
		}
		DesktopHandlerFactory.registerEmptyPropertyService();
		DesktopHandlerFactory.registerHandler(handler());
		VncServiceConfig config = new VncServiceConfig();
		config.setHost("127.0.0.1");
		config.setPort(freePort());
		vnc = new VncServiceStartUp();
		vnc.setConfig(config);
		vnc.start();
	}

	@AfterAll
	static void stop() throws Exception {
		if (vnc != null) {
			vnc.stop();
		}
		if (xvnc != null) {
			xvnc.destroy();
			xvnc.waitFor();
		}
	}

	@Test
	void viewerAuthenticatesAndSeesTheTargetScreen() throws Exception {
		try (Socket s = connect("127.0.0.1")) {
			DataInputStream in = new DataInputStream(s.getInputStream());
			DataOutputStream out = new DataOutputStream(s.getOutputStream());
			byte[] version = new byte[12];
			in.readFully(version);
			assertEquals("RFB 003.003\n", new String(version));
			out.write(version);
			assertEquals(2, in.readInt());
			byte[] challenge = new byte[16];
			in.readFully(challenge);
			DesCipher des = new DesCipher("viewer1".getBytes());
			des.crypt(challenge, 0, challenge, 0);
			des.crypt(challenge, 8, challenge, 8);
			out.write(challenge);
			assertEquals(0, in.readInt());
			out.write(1); // shared
			int width = in.readUnsignedShort();
			int height = in.readUnsignedShort();
			assertEquals(64, width);
			assertEquals(48, height);
			in.readFully(new byte[16]);
			in.readFully(new byte[in.readInt()]);
			out.write(new byte[] {2, 0, 0, 1, 0, 0, 0, 7}); // SetEncodings: tight
			out.write(new byte[] {3, 0, 0, 0, 0, 0, 0, 64, 0, 48}); // full update request
			new ProcessBuilder("xsetroot", "-display", ":" + (100 + vncPort % 100), "-solid", "red").start().waitFor();
			// updates until one shows the red screen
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
		}
	}

	@Test
	void wrongPasswordAndBlockedAddressAreRefused() throws Exception {
		try (Socket s = connect("127.0.0.1")) {
			DataInputStream in = new DataInputStream(s.getInputStream());
			in.readFully(new byte[12]);
			s.getOutputStream().write("RFB 003.008\n".getBytes());
			assertEquals(2, in.readInt());
			in.readFully(new byte[16]);
			s.getOutputStream().write(new byte[16]);
			assertEquals(1, in.readInt());
			assertEquals(-1, in.read());
		}
		try (Socket s = connect("127.0.0.2")) {
			assertEquals(-1, s.getInputStream().read());
		}
		try (Socket s = connect("127.0.0.3")) {
			assertEquals('R', s.getInputStream().read());
		}
	}

	static Socket connect(String from) throws Exception {
		Socket s = new Socket("127.0.0.1", vnc.getConfig().getPort(), InetAddress.getByName(from), 0);
		s.setSoTimeout(15000);
		return s;
	}

	static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/** The server: VNC password "viewer1" opens a session to Xvnc (password "secret1"). */
	static CloudDesktopHandler handler() {
		return (CloudDesktopHandler) java.lang.reflect.Proxy.newProxyInstance(VncServiceStartUpTest.class.getClassLoader(),
				new Class<?>[] { CloudDesktopHandler.class }, (proxy, method, args) -> {
					Map<String, Object> m = new HashMap<>();
					switch (method.getName()) {
					case "authIdentity":
						String user = (String) args[0];
						if (DesCipherHelper.match("viewer1", (String) args[1], user.substring(4))) {
							m.put("token", "t1");
						} else {
							m.put("success", false);
							m.put("msg", "wrong password");
						}
						return m;
					case "createSession":
						TransEnvironment env = new TransEnvironment();
						env.setProtocol(DeskProtocol.VNC);
						env.setHost("127.0.0.1");
						env.setPort(vncPort);
						env.setPassword("secret1");
						env.setSessionId(vncPort);
						env.setSessionKey("vnc-" + vncPort);
						env.setNativeUser(true);
						DesktopServiceFactory.getDeskCacheService().loadCache(env);
						m.put("env", JsonUtils.toJson(env));
						return m;
					case "findNativeConsumerRegistrar":
						return DesktopServiceFactory.getDeskCacheService().getCacheBySessionId((Integer) args[0]);
					default:
						Class<?> type = method.getReturnType();
						return type == boolean.class ? Boolean.FALSE : type == int.class ? Integer.valueOf(0) : null;
					}
				});
	}
}
