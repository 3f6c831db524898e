package com.jediterm.terminal.model;

import com.jediterm.terminal.TextStyle;

/**
 * Stand-in for the terminal emulator library's current-style holder (not served by any registry).
 */
public class StyleState {
	private volatile TextStyle current = new TextStyle(null, null);

	public TextStyle getCurrent() {
		return current;
	}

	public void setCurrent(TextStyle current) {
		this.current = current;
	}
}
