package com.zentario.desktop.protocol.contracts;

public interface AdvancedStateFlags extends StateFlags {
	boolean isReady();
}
