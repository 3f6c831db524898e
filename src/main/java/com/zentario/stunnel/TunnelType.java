package com.zentario.stunnel;

public enum TunnelType {
	Websocket
}
