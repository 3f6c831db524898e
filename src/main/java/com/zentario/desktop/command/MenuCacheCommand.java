package com.zentario.desktop.command;

import com.zentario.desktop.api.constant.CommandType;

import java.io.IOException;
import java.util.Arrays;

/**
 * <pre>
 * Snapshot of the whole screen's pixels
 *  MENU_CACHE_CMD
 *  -------------------------------------------
 *  | 2B Command ID | 1B Version              |
 *  | 4B pixel count | 3B RGB per pixel       |
 * </pre>
 */
public class MenuCacheCommand extends BufferedCommand {

	public MenuCacheCommand(int len, int[] pixels) {
		super(0, 7 + len * 3);
		this.writeShort(getType().getId());
		this.writeByte(version);
		this.writeInt24WithLen(len == pixels.length ? pixels : Arrays.copyOf(pixels, len));
	}

	public MenuCacheCommand(byte[] byteData, int len, byte[] metaData, int metaLen) {
		super(byteData, len);
	}

	@Override
	public CommandType getType() {
		return CommandType.MENU_CACHE_CMD;
	}
}
