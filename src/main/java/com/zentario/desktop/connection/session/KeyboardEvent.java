package com.zentario.desktop.connection.session;

/**
 * A key press or release of a session, with the fields of an AWT key event but no component.
 * Ids follow AWT: 400 typed, 401 pressed, 402 released.
 */
public class KeyboardEvent {
	private final int id;
	private final long when;
	private final int modifiers;
	private final int keyCode;
	private char keyChar;

	public KeyboardEvent(int id, long when, int modifiers, int keyCode, char keyChar) {
		this.id = id;
		this.when = when;
		this.modifiers = modifiers;
		this.keyCode = keyCode;
		this.keyChar = keyChar;
	}

	public int getId() {
		return id;
	}

	public int getModifiers() {
		return modifiers;
	}

	public int getKeyCode() {
		return keyCode;
	}

	public char getKeyChar() {
		return keyChar;
	}

	public void setKeyChar(char keyChar) {
		this.keyChar = keyChar;
	}
}
