package com.zentario.stunnel.packet;

public enum PacketType {
	Heartbeat, HeartbeatResponse, Auth, AuthResponse, Register, RegisterResponse, SetSourceAddress,
	SetSourceAddressResponse, ClientConnected, ClientDisconnected, RequestData, ResponseData
}
