/*
 * Gives sequential int IDs from 1000 in declaration order: SYSTEM_CONFIG_SERVICE is 1000 and
 * PHASE_WIRE_CLUSTER_SERVICE 1001, so inserting a field shifts later values.
 */
package com.zentario.common.ent;

public interface EntPhrases {
	class Index {
		private static int i = 1000;
	}
	int SYSTEM_CONFIG_SERVICE = Index.i++;
	int PHASE_WIRE_CLUSTER_SERVICE = Index.i++;
}
