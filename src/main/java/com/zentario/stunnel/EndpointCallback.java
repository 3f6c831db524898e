package com.zentario.stunnel;

import com.zentario.stunnel.packet.Packet;

public interface EndpointCallback {
	void onReply(Packet reply);
}
