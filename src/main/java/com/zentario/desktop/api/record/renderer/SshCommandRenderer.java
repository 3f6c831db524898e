package com.zentario.desktop.api.record.renderer;

/**
 * Renderer of terminal text: the size of one character cell in pixels.
 */
public interface SshCommandRenderer {

	int getCharWidth();

	int getCharHeight();
}
