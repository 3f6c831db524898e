package com.zentario.desktop.protocol.contracts;

import com.zentario.desktop.app.clipboard.model.Rectangle2;

/**
 * A drawing order that paints with a brush (PatBlt, Mem3Blt): rectangle, raster operation,
 * colours, brush origin, style, hatch and pattern, and the clip it is drawn in.
 */
public interface PatBltOrder {
	boolean isActive();

	boolean isEnabled();

	int getStatus();

	int getMode();

	int getLevel();

	int getIndex();

	int getTotal();

	int getLimit();

	int getMinimum();

	int getMaximum();

	int getTimeout();

	int getRetries();

	int getDelay();

	byte[] getKey();

	boolean hasClip();

	Rectangle2 getClip();
}
