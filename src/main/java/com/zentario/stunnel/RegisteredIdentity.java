package com.zentario.stunnel;

import java.util.Map;

public class RegisteredIdentity {
	private EndpointAddress address;
	private Map<String, Object> infos;

	public RegisteredIdentity(EndpointAddress address, Map<String, Object> infos) {
		this.address = address;
		this.infos = infos;
	}

	public EndpointAddress getAddress() {
		return address;
	}

	public Map<String, Object> getInfos() {
		return infos;
	}
}
