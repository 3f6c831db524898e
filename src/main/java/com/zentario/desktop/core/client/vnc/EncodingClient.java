package com.zentario.desktop.core.client.vnc;

import com.zentario.desktop.command.SizeCommand;
import com.zentario.desktop.command.VncCommand;
import com.zentario.desktop.core.client.AbstractClient;
import com.zentario.desktop.api.client.KeyEvent;
import com.zentario.desktop.api.client.NativeKeyboardEvent;
import com.zentario.desktop.api.client.PointerEvent;
import com.zentario.desktop.api.cmd.Command;
import com.zentario.desktop.api.exception.ZentarioException;
import com.zentario.desktop.api.vo.TransEnvironment;

import java.awt.image.BufferedImage;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * VNC (RFB 3.3–3.8) client: logs in with no or VNC authentication, asks for 32-bit true colour
 * in raw encoding and turns each updated rectangle into a {@link VncCommand} (mode 7, explicit
 * RGB pixels, as the renderer decodes it). Keys (X keysyms) and the pointer go to the server.
 */
public class EncodingClient extends AbstractClient {

	private static final Logger logger = LoggerFactory.getLogger(EncodingClient.class);
	private static final int CONNECT_TIMEOUT = 10000;
	/** VncCommand mode of a tight-style rectangle, its explicit-filter control and RGB filter */
	private static final int MODE_TIGHT = 7;
	private static final int CTRL_FILTER = 4;
	private static final int FILTER_RGB = 1;
	/** encodings asked of the VNC server: raw only */
	private static final int[] NATIVE_ENCODINGS = {0};

	private final TransEnvironment env;
	private final BlockingQueue<Command> commands = new LinkedBlockingQueue<>();
	private Socket socket;
	private DataInputStream in;
	private DataOutputStream out;
	private int width;
	private int height;
	private BufferedImage screen;

	public EncodingClient(TransEnvironment env) {
		this.env = env;
	}

	@Override
	public void connect() throws ZentarioException {
		try {
			socket = new Socket();
			socket.connect(new InetSocketAddress(env.getHost(), env.getPort()), CONNECT_TIMEOUT);
			in = new DataInputStream(socket.getInputStream());
			out = new DataOutputStream(socket.getOutputStream());
			handshake();
		} catch (IOException e) {
			fireStatusChanged(ERROR_NETWORK_ERROR, e.getMessage());
			closeSocket();
			throw new ZentarioException(e.getMessage(), e);
		} catch (ZentarioException e) {
			closeSocket();
			throw e;
		}
		fireStatusChanged(ERROR_SUCCESSED, null);
		commands.add(new SizeCommand(width, height));
		Thread reader = new Thread(this::readLoop, "vnc-" + env.getHost() + ":" + env.getPort());
		reader.setDaemon(true);
		reader.start();
	}

	private void handshake() throws IOException {
		byte[] version = new byte[12];
		in.readFully(version);
		int minor = Integer.parseInt(new String(version, 8, 3, StandardCharsets.US_ASCII));
		minor = minor >= 8 ? 8 : (minor >= 7 ? 7 : 3);
		out.write(String.format("RFB 003.%03d\n", minor).getBytes(StandardCharsets.US_ASCII));
		int security;
		if (minor == 3) {
			security = in.readInt();
			if (security == 0) {
				refuse(readString());
			}
		} else {
			byte[] types = new byte[in.readUnsignedByte()];
			if (types.length == 0) {
				refuse(readString());
			}
			in.readFully(types);
			security = 0;
			for (byte t : types) {
				if (t == 2 || (t == 1 && security == 0)) {
					security = t;
				}
			}
			if (security == 0) {
				refuse("no supported security type");
			}
			out.write(security);
		}
		if (security == 2) {
			byte[] challenge = new byte[16];
			in.readFully(challenge);
			out.write(encrypt(challenge, env.getPassword()));
		}
		if (security == 2 || minor == 8) {
			if (in.readInt() != 0) {
				refuse(minor == 8 ? readString() : AUTH_FAIL);
			}
		}
		out.write(1); // shared
		width = in.readUnsignedShort();
		height = in.readUnsignedShort();
		in.readFully(new byte[16]); // server pixel format, replaced below
		readString(); // desktop name
		screen = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);

		// SetPixelFormat: 32 bpp, depth 24, little endian, true colour, 8 bits per channel
		out.write(new byte[]{0, 0, 0, 0, 32, 24, 0, 1, 0, (byte) 255, 0, (byte) 255, 0, (byte) 255, 16, 8, 0, 0, 0, 0});
		// SetEncodings
		out.write(new byte[]{2, 0});
		out.writeShort(NATIVE_ENCODINGS.length);
		for (int encoding : NATIVE_ENCODINGS) {
			out.writeInt(encoding);
		}
		requestUpdate(false);
	}

	private void refuse(String reason) {
		fireStatusChanged(ERROR_AUTH_FAILED, reason);
		throw new ZentarioException(reason);
	}

	private String readString() throws IOException {
		byte[] b = new byte[in.readInt()];
		in.readFully(b);
		return new String(b, StandardCharsets.UTF_8);
	}

	/**
	 * VNC authentication: the challenge DES-encrypted with the password (8 bytes at most, each
	 * byte's bits reversed) as key.
	 */
	static byte[] encrypt(byte[] challenge, String password) throws IOException {
		byte[] key = new byte[8];
		byte[] pw = password == null ? new byte[0] : password.getBytes(StandardCharsets.ISO_8859_1);
		for (int i = 0; i < 8 && i < pw.length; i++) {
			key[i] = (byte) (Integer.reverse(pw[i] & 0xFF) >>> 24);
		}
		try {
			Cipher des = Cipher.getInstance("DES/ECB/NoPadding");
			des.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "DES"));
			return des.doFinal(challenge);
		} catch (Exception e) {
			throw new IOException("DES unavailable", e);
		}
	}

	private synchronized void requestUpdate(boolean incremental) throws IOException {
		out.write(3);
		out.write(incremental ? 1 : 0);
		out.writeShort(0);
		out.writeShort(0);
		out.writeShort(width);
		out.writeShort(height);
		out.flush();
	}

	private void readLoop() {
		try {
			while (connected) {
				int type = in.readUnsignedByte();
				switch (type) {
					case 0:
						in.readByte();
						int rects = in.readUnsignedShort();
						for (int i = 0; i < rects; i++) {
							readRect();
						}
						requestUpdate(true);
						break;
					case 1:
						in.readByte();
						in.readUnsignedShort();
						in.readFully(new byte[in.readUnsignedShort() * 6]);
						break;
					case 2:
						break;
					case 3:
						in.readFully(new byte[3]);
						readString();
						break;
					default:
						throw new IOException("unknown server message " + type);
				}
			}
		} catch (IOException e) {
			if (connected) {
				fireStatusChanged(ERROR_NETWORK_ERROR, e.getMessage());
			}
		}
		connected = false;
		closeSocket();
	}

	private void readRect() throws IOException {
		int x = in.readUnsignedShort();
		int y = in.readUnsignedShort();
		int w = in.readUnsignedShort();
		int h = in.readUnsignedShort();
		int encoding = in.readInt();
		if (encoding != 0) {
			throw new IOException("unexpected encoding " + encoding);
		}
		byte[] bgrx = new byte[w * h * 4];
		in.readFully(bgrx);
		byte[] rgb = new byte[w * h * 3];
		int[] pixels = new int[w * h];
		for (int p = 0; p < pixels.length; p++) {
			rgb[p * 3] = bgrx[p * 4 + 2];
			rgb[p * 3 + 1] = bgrx[p * 4 + 1];
			rgb[p * 3 + 2] = bgrx[p * 4];
			pixels[p] = ((bgrx[p * 4 + 2] & 0xFF) << 16) | ((bgrx[p * 4 + 1] & 0xFF) << 8) | (bgrx[p * 4] & 0xFF);
		}
		if (w > 0 && h > 0) {
			screen.setRGB(x, y, w, h, pixels, 0, w);
		}
		VncCommand cmd = new VncCommand(MODE_TIGHT, x, y, w, h);
		cmd.write(CTRL_FILTER);
		cmd.write(FILTER_RGB);
		cmd.writeInt(rgb.length);
		cmd.write(rgb, 0, rgb.length);
		commands.add(cmd);
	}

	@Override
	public void send(KeyEvent e) throws ZentarioException {
		try {
			synchronized (this) {
				out.write(4);
				out.write(e.getPressed() ? 1 : 0);
				out.writeShort(0);
				out.writeInt(e.getKeySym());
				out.flush();
			}
		} catch (IOException ex) {
			throw new ZentarioException(ex.getMessage(), ex);
		}
	}

	/**
	 * A native key from the proxy's VNC server: the viewer's RFB key (an X keysym) in the scan-code
	 * field and its down flag in the flags, passed on as the same key.
	 */
	@Override
	public void send(NativeKeyboardEvent e) throws ZentarioException {
		send(new KeyEvent(e.getIndex(), e.getScanCode(), e.getFlags() != 0));
	}

	/**
	 * Each character as a key pressed and released: newline as Return, other control characters as
	 * their X function keys (Tab, BackSpace, Escape), Latin-1 as its keysym, the rest as Unicode keysyms.
	 */
	@Override
	public void sendStrWithKeyboard(String s) throws ZentarioException {
		for (char c : s.toCharArray()) {
			int keySym = c == '\n' ? 0xff0d : c < 0x20 ? 0xff00 | c : c < 0x100 ? c : 0x01000000 | c;
			send(new KeyEvent(0, keySym, true));
			send(new KeyEvent(0, keySym, false));
		}
	}

	@Override
	public void send(PointerEvent e) throws ZentarioException {
		int mask = (e.isLeftButtonPressed() ? 1 : 0) | (e.isMiddleButtonPressed() ? 2 : 0) | (e.isRightButtonPressed() ? 4 : 0)
				| (e.isUpButtonPressed() ? 8 : 0) | (e.isDownButtonPressed() ? 16 : 0);
		try {
			synchronized (this) {
				out.write(5);
				out.write(mask);
				out.writeShort(Math.max(0, e.getX()));
				out.writeShort(Math.max(0, e.getY()));
				out.flush();
			}
		} catch (IOException ex) {
			throw new ZentarioException(ex.getMessage(), ex);
		}
	}

	@Override
	public void setClipboard(String text) throws Exception {
		byte[] b = text.getBytes(StandardCharsets.ISO_8859_1);
		synchronized (this) {
			out.write(new byte[]{6, 0, 0, 0});
			out.writeInt(b.length);
			out.write(b);
			out.flush();
		}
	}

	@Override
	public Command nextInstruction(boolean force) throws ZentarioException {
		try {
			return force ? commands.poll(1, TimeUnit.SECONDS) : commands.poll();
		} catch (InterruptedException e) {
			return null;
		}
	}

	@Override
	public void addInstruction(Command instruction) {
		commands.add(instruction);
	}

	@Override
	public List<Command> loadCache() {
		return screen == null ? Collections.emptyList() : Collections.singletonList(new SizeCommand(width, height));
	}

	@Override
	public BufferedImage loadScreenShot() {
		return screen;
	}

	@Override
	public void disconnect(boolean graceful) throws ZentarioException {
		connected = false;
		closeSocket();
	}

	private void closeSocket() {
		try {
			if (socket != null) {
				socket.close();
			}
		} catch (IOException e) {
			logger.debug("close: {}", e.toString());
		}
	}

	@Override
	public void reconnect() throws ZentarioException {
		disconnect(false);
		connect();
	}

	@Override
	public boolean needReconnect() {
		return false;
	}

	public int[] getNativeEncodings() {
		return NATIVE_ENCODINGS.clone();
	}

	@Override
	public int getWidth() {
		return width;
	}

	@Override
	public int getHeight() {
		return height;
	}
}
