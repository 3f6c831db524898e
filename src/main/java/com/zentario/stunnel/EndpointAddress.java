package com.zentario.stunnel;

import java.util.Map;
import java.util.Objects;

/**
 * Address of one tunnel endpoint: its type plus its identity.
 */
public class EndpointAddress {
	public static final EndpointAddress SERVER = create(EndpointType.Server, null);

	private EndpointType type;
	private String identity;

	public EndpointAddress() {
	}

	public EndpointAddress(EndpointType type, String identity) {
		this.type = type;
		this.identity = identity;
	}

	public static EndpointAddress create(EndpointType type, String identity) {
		return new EndpointAddress(type, identity);
	}

	public static EndpointAddress createAppManagerEndpointAddress(String identity) {
		return create(EndpointType.AppManager, identity);
	}

	/** Reads the form written by JSON: {"type":"Server","identity":"..."}; null for a null map. */
	public static EndpointAddress createFromMap(Map<String, Object> map) {
		if (map == null)
			return null;
		Object type = map.get("type");
		Object identity = map.get("identity");
		return create(type == null ? null : EndpointType.valueOf(type.toString()),
				identity == null ? null : identity.toString());
	}

	public EndpointType getType() {
		return type;
	}

	public String getIdentity() {
		return identity;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (!(o instanceof EndpointAddress))
			return false;
		EndpointAddress that = (EndpointAddress) o;
		return type == that.type && Objects.equals(identity, that.identity);
	}

	@Override
	public int hashCode() {
		return Objects.hash(type, identity);
	}

	@Override
	public String toString() {
		return identity == null ? String.valueOf(type) : type + ":" + identity;
	}
}
