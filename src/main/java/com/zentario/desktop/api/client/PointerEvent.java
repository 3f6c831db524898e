/*
 * Pointer event with a position and one of two button encodings: an Integer pointerFlags word, or
 * separate button and type bit masks. Each isXButtonPressed check reads pointerFlags when it is
 * non-null and otherwise falls back to button and type. Calling setPointerFlags later switches
 * which encoding the checks use.
 */
package com.zentario.desktop.api.client;

import com.zentario.desktop.core.host.event.InputEvent;

public class PointerEvent extends InputEvent {
	
	/**
	 * Single-bit button masks that can be ORed together in button.
	 */
	public static int BUTTON_NONE = 0x00;
	public static int BUTTON_LEFT = 0x01;
	public static int BUTTON_RIGHT = 0x02;
	public static int BUTTON_MIDDLE = 0x04;
	public static int BUTTON_UP = 0x08;
	public static int BUTTON_DOWN = 0x10;
	
	/**
	 * Event-type masks tested against type; a button counts as pressed on PRESS or MOVE.
	 */
	public static int EVENT_PRESS = 0x20;
	public static int EVENT_RELEASE = 0x40;
	public static int EVENT_MOVE = 0x80;
	
	private int x;
	private int y;
	/* rdp使用 */
	private boolean leftButtonPressed;
	private boolean middleButtonPressed;
	private boolean rightButtonPressed;
	private boolean upButtonPressed;
	private boolean downButtonPressed;
	/* vnc ssh使用 */
	private int button;
	private int type;
	
	/**
	 * Null means the checks use button and type instead of flags.
	 */
	private Integer pointerFlags = null;

	public PointerEvent(int timestamp, int x, int y, Integer pointerFlags) {
		super(timestamp);
		this.x = x;
		this.y = y;
		this.pointerFlags = pointerFlags;
	}

	/**
	 * Leaves pointerFlags null, so every check uses button and type.
	 */
	public PointerEvent(int timestamp, int x, int y, int button, int type) {
		super(timestamp);
		this.x = x;
		this.y = y;
		this.button = button;
		this.type = type;
	}

	public boolean isLeftButtonPressed() {
		if (pointerFlags != null) {
			// Needs both the 0x1000 bit and the 0x8000 bit; for example, 0x9000 gives true and
			// 0x1000 alone gives false.
			return (pointerFlags & 0x1000) != 0 && (pointerFlags & 0x8000) != 0;
		}
		
		// For example, button 0x01 with type 0x80 (move) gives true, while type 0x40 (release)
		// gives false.
		return (button & BUTTON_LEFT) != 0 && (type & (EVENT_PRESS | EVENT_MOVE)) != 0; 
	}

	public boolean isMiddleButtonPressed() {
		if (pointerFlags != null) {
			return (pointerFlags & 0x4000) != 0 && (pointerFlags & 0x8000) != 0;
		}
		
		return (button & BUTTON_MIDDLE) != 0 && (type & (EVENT_PRESS | EVENT_MOVE)) != 0; 
	}
	
	public boolean isRightButtonPressed() {
		if (pointerFlags != null) {
			return (pointerFlags & 0x2000) != 0 && (pointerFlags & 0x8000) != 0;
		}
		
		return (button & BUTTON_RIGHT) != 0 && (type & (EVENT_PRESS | EVENT_MOVE)) != 0; 
	}
	
	public boolean isUpButtonPressed() {
		if (pointerFlags != null) {
			// Either bit of 0x280 counts, so 0x8200 and 0x8080 both give true.
			return (pointerFlags & 0x280) != 0 && (pointerFlags & 0x8000) != 0;
		}
		
		return (button & BUTTON_UP) != 0 && (type & (EVENT_PRESS | EVENT_MOVE)) != 0; 
	}
	
	public boolean isDownButtonPressed() {
		if (pointerFlags != null) {
			// Only the 0x100 bit, which is outside 0x280, marks down.
			return (pointerFlags & 0x100) != 0 && (pointerFlags & 0x8000) != 0;
		}
		
		return (button & BUTTON_DOWN) != 0 && (type & (EVENT_PRESS | EVENT_MOVE)) != 0; 
	}

	public int getX() {
		return x;
	}
	
	public int getY() {
		return y;
	}

	public int getButton() {
		return button;
	}

	public int getType() {
		return type;
	}

	public Integer getPointerFlags() {
		return pointerFlags;
	}

	public void setPointerFlags(Integer pointerFlags) {
		this.pointerFlags = pointerFlags;
	}
	
}
