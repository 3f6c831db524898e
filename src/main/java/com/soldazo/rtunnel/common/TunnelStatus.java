package com.soldazo.rtunnel.common;

/**
 * TunnelStatusInfo logs ERROR as disconnected and the others as connected.
 */
public enum TunnelStatus {
	OK,ERROR,ALIVE
}
