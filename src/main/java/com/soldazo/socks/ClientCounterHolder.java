/*
 * Callback hooks for client activity and close events; every default method does nothing, and NOOP
 * overrides none.
 */
package com.soldazo.socks;

public interface ClientCounterHolder {
	
	public default void refreshLastCloseTime() {
		
	}
	
	public default void onClientActive() {
		
	}
	
	public default void onClientInactive() {
		
	}
	
	public final static ClientCounterHolder NOOP = new ClientCounterHolder() {};

}
