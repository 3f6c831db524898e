package com.soldazo.socks;

/**
 * Exposes a connected-client count and last-inactive time, plus a counter reset.
 */
public interface SocksClientCounter {
	
	public long getLastInactiveClientTime();

	public int getConnectedClientCount();

	public void resetCounter();

}
