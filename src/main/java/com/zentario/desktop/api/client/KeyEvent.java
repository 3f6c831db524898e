/*
 * An input event that holds a key symbol and whether the key was pressed, and passes its timestamp
 * to InputEvent.
 */
package com.zentario.desktop.api.client;

import com.zentario.desktop.core.host.event.InputEvent;

public class KeyEvent extends InputEvent {

	private int keysym;
	private boolean pressed;
	
	public KeyEvent(int timestamp, int keysym, boolean pressed) {
		super(timestamp);
		this.keysym = keysym;
		this.pressed = pressed;
	}
	
	public int getKeySym() {
		return keysym;
	}
	
	public boolean getPressed() {
		return pressed;
	}
	
}
