/*
 * Counts events since the last reset and turns them into a per-second rate. The rate is recomputed
 * at most once per timeSpan milliseconds.
 */
package com.zentario.desktop.cmdstats;

public class SpeedLimiter {
	private int count;
	private long startTime;
	private long lastRateTime;
	private double rate;

	public synchronized void reset( ) {
		count = 0;
		startTime = System.currentTimeMillis( );
		lastRateTime = startTime;
	}

	public synchronized void addCount( int delta ) {
		count += delta;
	}

	public double getRate( ) {
		return rate;
	}

	public synchronized void updateRate( int timeSpan ) {
		long currTime = System.currentTimeMillis( );
		if ( currTime - lastRateTime < timeSpan )
			return;
		// Long division truncates, so 300 counts over 600 ms give 500, and 7 over 3000 ms give 2.
		rate = ( count * 1000L ) / ( currTime - startTime );
		lastRateTime = currTime;
	}

	public boolean resetIfIdle( ) {
		if ( System.currentTimeMillis( ) - startTime >= 500 ) {
			reset( );
			return true;
		}
		return false;
	}
}
