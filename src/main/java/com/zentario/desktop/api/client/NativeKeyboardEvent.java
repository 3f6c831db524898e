/*
 * A mutable keyboard event that holds flags, a scan code, a type and a key value on top of the
 * InputEvent timestamp. Setters fill in any field that a constructor leaves at zero.
 */
package com.zentario.desktop.api.client;

import com.zentario.desktop.core.host.event.InputEvent;

/**
 * 
 * 原生键盘事件，rdp或者vnc的键盘事件需要使用此类发送给rdp/vnc主机
 * 
 **/
public class NativeKeyboardEvent extends InputEvent {
	private int flags;
	private int scanCode;
	private int type;
	private int key;

	public NativeKeyboardEvent(int timestamp) {
		super(timestamp);
	}

	/**
	 * Sets only flags and scanCode; type and key stay 0 until their setters are called.
	 */
	public NativeKeyboardEvent(int timestamp, int flags, int scanCode) {
		super(timestamp);
		this.flags = flags;
		this.scanCode = scanCode;
	}

	public int getFlags() {
		return flags;
	}

	public void setFlags(int flags) {
		this.flags = flags;
	}

	public int getScanCode() {
		return scanCode;
	}

	public void setScanCode(int scanCode) {
		this.scanCode = scanCode;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getKey() {
		return key;
	}

	public void setKey(int key) {
		this.key = key;
	}

	@Override
	public String toString() {
		// Casts key to char for keyChar, so a key of 65 prints keyChar=A.
		return "NativeKeyboardEvent{" + "flags=" + flags + ", scanCode=" + scanCode + ", type=" + type + ", key="
				+ key + ", keyChar=" + (char) key + '}';
	}
}
