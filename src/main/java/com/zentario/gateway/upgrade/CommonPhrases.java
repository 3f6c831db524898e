/*
 * Hands out consecutive phase numbers from 10000: cleanup 10000, firewall 10001.
 */
package com.zentario.gateway.upgrade;

public interface CommonPhrases {
	static class Index {
		private static int i = 10000;
	}
	public static final int
	PHASE_UPGRADE_CLEANUP = Index.i++,
	PHASE_Firewall_Service = Index.i++
	;
}
