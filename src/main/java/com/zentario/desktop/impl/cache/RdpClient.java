package com.zentario.desktop.impl.cache;

import com.zentario.desktop.client.rdp.core.codec.protocol.message.input.data.body.events.packet.types.InputEvent;
import com.zentario.desktop.client.rdp.core.codec.protocol.message.input.data.body.events.packet.types.KeyboardEvent;
import com.zentario.desktop.client.rdp.core.codec.protocol.message.input.data.body.events.packet.types.MouseEvent;
import com.zentario.desktop.clipboard.redirect.ClipboardRedirectChannel;
import com.zentario.desktop.clipboard.redirect.RdpdrChannel;
import com.zentario.desktop.codec.RdpSession;
import com.zentario.desktop.command.SizeCommand;
import com.zentario.desktop.core.client.AbstractClient;
import com.zentario.desktop.screen.codec.ScanCodeTables;
import com.zentario.desktop.util.ClientCallbacks;
import com.zentario.desktop.api.client.KeyEvent;
import com.zentario.desktop.api.client.NativeKeyboardEvent;
import com.zentario.desktop.api.client.PointerEvent;
import com.zentario.desktop.api.cmd.Command;
import com.zentario.desktop.api.consumer.NativeConsumer;
import com.zentario.desktop.api.exception.ZentarioException;
import com.zentario.desktop.api.vo.TransEnvironment;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * An RDP target as a session's {@link com.zentario.desktop.api.client.Client}: an {@link RdpSession}
 * whose drawing commands are queued for the session, and which takes the browser's pointer, X
 * keysyms (the US layout's typing keys, and Enter, arrows, function keys, modifiers and the other keys of
 * KEY_SCAN_CODES) and native scan codes as RDP input events.
 */
public class RdpClient extends AbstractClient implements ClientCallbacks {

	private static final int PTR_MOVE = 0x0800, PTR_BUTTON1 = 0x1000, PTR_BUTTON2 = 0x2000, PTR_BUTTON3 = 0x4000, PTR_DOWN = 0x8000;
	private static final int KBD_EXTENDED = 0x0100, KBD_RELEASE = 0x8000, SCAN_SHIFT = 0x2A;
	/** X keysyms of the keys that type no character, and their scan codes (KBD_EXTENDED on the extended keys). */
	private static final Map<Integer, Integer> KEY_SCAN_CODES = new HashMap<>();

	static {
		int[] keys = { 0xff0d, 0x1C, 0xff08, 0x0E, 0xff09, 0x0F, 0xff1b, 0x01, 0xffc8, 0x57, 0xffc9, 0x58, // Return .. Escape, F11, F12
				0xff51, 0x4B | KBD_EXTENDED, 0xff52, 0x48 | KBD_EXTENDED, 0xff53, 0x4D | KBD_EXTENDED, 0xff54, 0x50 | KBD_EXTENDED,
				0xff50, 0x47 | KBD_EXTENDED, 0xff57, 0x4F | KBD_EXTENDED, 0xff55, 0x49 | KBD_EXTENDED, 0xff56, 0x51 | KBD_EXTENDED,
				0xff63, 0x52 | KBD_EXTENDED, 0xffff, 0x53 | KBD_EXTENDED, 0xffe5, 0x3A, // Insert, Delete, Caps Lock
				0xffe1, SCAN_SHIFT, 0xffe2, 0x36, 0xffe3, 0x1D, 0xffe4, 0x1D | KBD_EXTENDED, 0xffe9, 0x38, 0xffea, 0x38 | KBD_EXTENDED };
		for (int i = 0; i < keys.length; i += 2) {
			KEY_SCAN_CODES.put(keys[i], keys[i + 1]);
		}
		for (int f = 0; f < 10; f++) {
			KEY_SCAN_CODES.put(0xffbe + f, 0x3B + f); // F1 .. F10
		}
	}

	private final TransEnvironment env;
	private final BlockingQueue<Command> commands = new LinkedBlockingQueue<>();
	private final RdpSession session = new RdpSession(this);
	private int buttons;
	/** a Shift key the browser holds down, which a shifted character leaves down */
	private boolean shiftHeld;

	public RdpClient(TransEnvironment env) {
		this.env = env;
	}

	@Override
	public void connect() throws ZentarioException {
		session.setTransEnvironment(env);
		session.setHost(env.getHost());
		session.setPort(env.getPort());
		session.setUsername(env.getUserName());
		session.setPassword(env.getPassword());
		// the protocol the server found the target asking for (ServerProbe's answer): 0 RDP, 1 SSL (TLS), 2 NLA
		session.setRdpVersion(env.getDesktopVersionAsInt());
		// US English, the layout whose scan codes send() types (ScanCodeTables)
		session.setKeyboardLayoutId(0x0409);
		// clipboard (allowed directions from the environment) and the session disk as a drive
		session.getChannelList().add(new ClipboardRedirectChannel(session, env.getClipboardStatus()));
		session.getChannelList().add(new RdpdrChannel(session));
		try {
			session.connect();
			fireStatusChanged(0, "");
		} catch (ZentarioException e) {
			fireStatusChanged(1, e.getMessage());
			throw e;
		}
	}

	@Override
	public void send(Command command) {
		commands.add(command);
	}

	@Override
	public void onConnected() {
	}

	@Override
	public void onClosed(boolean byServer, String message) {
		fireStatusChanged(1, message != null ? message : "服务器已经断开连接");
	}

	@Override
	public void setPointer(BufferedImage image, int x, int y, int cacheIndex) {
	}

	@Override
	public void sendStatus(int code, String message) {
	}

	@Override
	public void deliverImage(BufferedImage image, Rectangle area) {
	}

	@Override
	public Command nextInstruction(boolean block) throws ZentarioException {
		try {
			return block ? commands.poll(200, TimeUnit.MILLISECONDS) : commands.poll();
		} catch (InterruptedException e) {
			return null;
		}
	}

	@Override
	public void addInstruction(Command instruction) {
		commands.add(instruction);
	}

	private void input(InputEvent e) throws ZentarioException {
		try {
			session.getIoChannel().sendInputEvent(e);
		} catch (Exception ex) {
			throw new ZentarioException(ex.getMessage(), ex);
		}
	}

	@Override
	public void send(PointerEvent e) throws ZentarioException {
		input(new MouseEvent(session, e.getX(), e.getY(), PTR_MOVE));
		int now = (e.isLeftButtonPressed() ? PTR_BUTTON1 : 0) | (e.isRightButtonPressed() ? PTR_BUTTON2 : 0)
				| (e.isMiddleButtonPressed() ? PTR_BUTTON3 : 0);
		for (int button : new int[] { PTR_BUTTON1, PTR_BUTTON2, PTR_BUTTON3 }) {
			if ((now & button) != (buttons & button)) {
				input(new MouseEvent(session, e.getX(), e.getY(), button | (now & button) / button * PTR_DOWN));
			}
		}
		buttons = now;
	}

	@Override
	public void send(NativeKeyboardEvent e) throws ZentarioException {
		input(new KeyboardEvent(session, e.getScanCode(), e.getFlags()));
	}

	@Override
	public void send(KeyEvent e) throws ZentarioException {
		int flags = e.getPressed() ? 0 : KBD_RELEASE;
		Integer code = KEY_SCAN_CODES.get(e.getKeySym());
		if (code != null) {
			if (e.getKeySym() == 0xffe1 || e.getKeySym() == 0xffe2) {
				shiftHeld = e.getPressed();
			}
			input(new KeyboardEvent(session, code & 0xFF, code & KBD_EXTENDED | flags));
			return;
		}
		// a character with no key on the US layout (é, 中) is not sent: RDP input here has no Unicode event
		for (Map.Entry<Integer, char[]> key : ScanCodeTables.scanCodeChars.entrySet()) {
			char[] chars = key.getValue();
			if (chars[0] == e.getKeySym() || chars[1] == e.getKeySym()) {
				boolean shift = chars[0] != e.getKeySym() && !shiftHeld;
				if (shift && e.getPressed()) {
					input(new KeyboardEvent(session, SCAN_SHIFT, 0));
				}
				input(new KeyboardEvent(session, key.getKey(), flags));
				if (shift && !e.getPressed()) {
					input(new KeyboardEvent(session, SCAN_SHIFT, KBD_RELEASE));
				}
				return;
			}
		}
	}

	/** Each character as a key pressed and released (newline as Enter), through the scan codes of {@link #send(KeyEvent)}. */
	@Override
	public void sendStrWithKeyboard(String s) throws ZentarioException {
		for (char c : s.toCharArray()) {
			int keySym = c == '\n' ? 0xff0d : c < 0x20 ? 0xff00 | c : c;
			send(new KeyEvent(0, keySym, true));
			send(new KeyEvent(0, keySym, false));
		}
	}

	@Override
	public void registerNativeConsumer(NativeConsumer consumer) {
		super.registerNativeConsumer(consumer);
		session.setNativeConsumer(consumer);
	}

	@Override
	public List<Command> loadCache() {
		return Collections.singletonList(new SizeCommand(getWidth(), getHeight()));
	}

	@Override
	public BufferedImage loadScreenShot() {
		return session.getOrderSender() != null ? session.getOrderSender().getImage() : null;
	}

	@Override
	public void disconnect(boolean graceful) throws ZentarioException {
		session.disconnect();
	}

	@Override
	public void reconnect() throws ZentarioException {
		throw new UnsupportedOperationException("不支持此操作");
	}

	@Override
	public boolean needReconnect() {
		return false;
	}

	@Override
	public int getWidth() {
		return session.getDesktopWidth();
	}

	@Override
	public int getHeight() {
		return session.getDesktopHeight();
	}
}
