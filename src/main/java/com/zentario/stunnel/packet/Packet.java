package com.zentario.stunnel.packet;

import com.zentario.common.util.Dict;
import com.zentario.common.util.Dicts;
import com.zentario.stunnel.EndpointAddress;
import com.zentario.stunnel.util.RequestIdGenerator;

import java.util.HashMap;
import java.util.Map;

/**
 * The tunnel message, carried as one JSON text (see PacketCodec). A reply keeps the request id of
 * its request, which is how the sender finds its callback.
 */
public class Packet {
	private PacketType packetType;
	private String requestId;
	private EndpointAddress source;
	private EndpointAddress target;
	private Map<String, Object> packet;

	public Packet() {
		this.packet = new HashMap<>();
	}

	public Packet(PacketType packetType) {
		this(packetType, null, null, null);
	}

	public Packet(PacketType packetType, Map<String, ?> packet) {
		this(packetType, null, null, packet);
	}

	/** The map is copied, so it may be immutable; null gives an empty one. */
	public Packet(PacketType packetType, EndpointAddress source, EndpointAddress target, Map<String, ?> packet) {
		this.packetType = packetType;
		this.requestId = RequestIdGenerator.randomRequestId();
		this.source = source;
		this.target = target;
		this.packet = packet == null ? new HashMap<>() : new HashMap<>(packet);
	}

	public static Packet createRequest(String path, Map<String, ?> params) {
		Packet request = new Packet(PacketType.RequestData, params);
		request.packet.put("path", path);
		return request;
	}

	/** A reply to this packet: same request id, source and target swapped. */
	public Packet response(PacketType type, Map<String, ?> response) {
		Packet reply = new Packet(type, target, source, response);
		reply.requestId = requestId;
		return reply;
	}

	public Dict dict() {
		return Dicts.fromMap(getPacket());
	}

	public Map<String, Object> getPacket() {
		if (packet == null)
			packet = new HashMap<>();
		return packet;
	}

	public PacketType getPacketType() {
		return packetType;
	}

	public String getRequestId() {
		return requestId;
	}

	public EndpointAddress getSource() {
		return source;
	}

	public void setSource(EndpointAddress source) {
		this.source = source;
	}

	public EndpointAddress getTarget() {
		return target;
	}

	public void setTarget(EndpointAddress target) {
		this.target = target;
	}

	public boolean isSuccess() {
		return "true".equals(String.valueOf(getPacket().get("success")));
	}

	public String getMsg() {
		Object msg = getPacket().get("msg");
		return msg == null ? null : msg.toString();
	}

	@Override
	public String toString() {
		return "Packet{type=" + packetType + ",requestId=" + requestId + "," + source + "=>" + target + ",packet="
				+ packet + "}";
	}
}
