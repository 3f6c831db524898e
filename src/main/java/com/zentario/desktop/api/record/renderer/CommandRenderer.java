package com.zentario.desktop.api.record.renderer;

import java.awt.image.BufferedImage;

/**
 * Draws recorded commands onto a screen image.
 */
public abstract class CommandRenderer {

	/**
	 * The renderer of terminal sessions, or null for graphic desktops.
	 */
	public abstract SshCommandRenderer getSshCommandRenderer();

	/**
	 * The pointer: its image, its position and its hot spot.
	 */
	public static class CursorInfo {
		public BufferedImage cursor;
		public int cursorX;
		public int cursorY;
		public int cursorHotspotX;
		public int cursorHotspotY;
		public int cursorId;

		/**
		 * Takes every value of the other pointer; the image is shared.
		 */
		public void copy(CursorInfo other) {
			this.cursor = other.cursor;
			this.cursorX = other.cursorX;
			this.cursorY = other.cursorY;
			this.cursorHotspotX = other.cursorHotspotX;
			this.cursorHotspotY = other.cursorHotspotY;
			this.cursorId = other.cursorId;
		}
	}
}
