/*
 * Wraps one incoming request packet, reading its path from the packet's dict once at construction,
 * and lets a handler answer through the subclass's doSend. reply builds a ResponseData packet from
 * the request and marks the context replied. send fills a missing target with the request's source
 * and a missing source with its target, so the packet heads back toward the requester. Post
 * callbacks and the replyAfterCall flag are only stored here, for whoever runs the handler to
 * read.
 */
package com.zentario.stunnel.bind;

import com.zentario.common.util.Dict;
import com.zentario.stunnel.EndpointAddress;
import com.zentario.stunnel.packet.Packet;
import com.zentario.stunnel.packet.PacketType;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class AbstractRequestContext implements RequestContext {
    public static final String PATH_KEY = "path";
    private String path;
    private Dict dict;
    private Packet requestPacket = null;
    /**
     * Copy-on-write, so a callback can be added while another thread is iterating the list without
     * a ConcurrentModificationException.
     */
    private List<Runnable> postCallback = new CopyOnWriteArrayList<>();
    /**
     * Volatile, so a write to these flags from one thread is visible to reads from another.
     */
    protected volatile boolean replied = false;
    private volatile boolean replyAfterCall = true;

    public AbstractRequestContext(Packet requestPacket) {
        this.requestPacket = requestPacket;
        this.dict = requestPacket.dict();
        path = dict.getAsString(PATH_KEY);
    }

    @Override
    public String path() {
        return path;
    }

    @Override
    public Dict dict() {
        return dict;
    }

    @Override
    public Packet packet() {
        return requestPacket;
    }

    @Override
    public abstract String remoteIp();

    @Override
    public EndpointAddress source() {
        return requestPacket.getSource();
    }

    @Override
    public EndpointAddress target() {
        return requestPacket.getTarget();
    }

    @Override
    public void reply(Map response) {
        // A request that is itself a ResponseData packet is never answered, so a response never
        // draws another response; replied then stays false.
        if (!PacketType.ResponseData.equals(requestPacket.getPacketType())) {
            Packet packet = requestPacket.response(PacketType.ResponseData, response);
            // Tags the reply with the path of the request it answers.
            packet.getPacket().put("__reqPath__", path);
            doSend(packet);
            // Set only after doSend returns, so a doSend that throws leaves the context unreplied.
            replied = true;
        }
    }

    @Override
    public void send(Packet packet) {
        if (packet.getTarget() == null) {
            packet.setTarget(source());
        }
        if (packet.getSource() == null) {
            packet.setSource(target());
        }
        doSend(packet);
    }

    protected abstract void doSend(Packet packet);

    @Override
    public boolean isReplied() {
        return replied;
    }

    @Override
    public List<Runnable> getPostCallback() {
        return postCallback;
    }

    @Override
    public void addPostCallback(Runnable postCallback) {
        this.postCallback.add(postCallback);
    }

    @Override
    public void setReplyAfterCall(boolean replyAfterCall) {
        this.replyAfterCall = replyAfterCall;
    }

    @Override
    public boolean isReplyAfterCall() {
        return replyAfterCall;
    }

    @Override
    public String toString() {
        return "Request{" +
                "requestId=" + requestPacket.getRequestId() +
                "," + source() + "=>" + target() +
                ",path=" + path() +
                ",packet=" + dict().getMap() +
                "}";
    }
}
