package com.zentario.desktop.util;

import com.zentario.desktop.api.cmd.Command;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;

/**
 * What an RDP session reports to the side that runs it: commands, connection state, the pointer
 * and screen areas.
 */
public interface ClientCallbacks {
	void send(Command command);

	void onConnected();

	void onClosed(boolean byServer, String message);

	void setPointer(BufferedImage image, int x, int y, int cacheIndex);

	void sendStatus(int code, String message);

	void deliverImage(BufferedImage image, Rectangle area);
}
