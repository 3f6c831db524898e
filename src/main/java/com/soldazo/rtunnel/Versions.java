/*
 * Integer protocol version constants, from the initial value 0 up to 2.
 */
package com.soldazo.rtunnel;

public interface Versions {

	public static final int INITIAL 	= 0;
	public static final int VERSION_1 = 1;
	public static final int VERSION_2 = 2;
	
}
