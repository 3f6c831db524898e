/*
 * Forwards every RequestContext call unchanged to a wrapped context, so a subclass can override
 * only the calls it wants to change. Replied state, the replyAfterCall flag and post callbacks all
 * live in the wrapped context.
 */
package com.zentario.stunnel.bind;

import com.zentario.common.util.Dict;
import com.zentario.stunnel.EndpointAddress;
import com.zentario.stunnel.packet.Packet;

import java.util.List;
import java.util.Map;

public class RequestContextAdaptor implements RequestContext {
    /**
     * Protected so subclasses can use the wrapped context directly; it is not checked for null, so
     * a null here fails with NullPointerException on the first forwarded call.
     */
    protected RequestContext requestContext;

    public RequestContextAdaptor(RequestContext requestContext) {
        this.requestContext = requestContext;
    }

    @Override
    public String path() {
        return requestContext.path();
    }

    @Override
    public Packet packet() {
        return requestContext.packet();
    }

    @Override
    public Dict dict() {
        return requestContext.dict();
    }

    @Override
    public String remoteIp() {
        return requestContext.remoteIp();
    }

    @Override
    public EndpointAddress source() {
        return requestContext.source();
    }

    @Override
    public EndpointAddress target() {
        return requestContext.target();
    }

    @Override
    public EndpointAddress connectedAddress() {
        return requestContext.connectedAddress();
    }

    @Override
    public void reply(Map response) {
        // The replied flag is set in the wrapped context, so isReplied reports replies sent
        // through the adaptor and through the wrapped context alike.
        requestContext.reply(response);
    }

    @Override
    public void send(Packet packet) {
        requestContext.send(packet);
    }

    @Override
    public boolean isReplied() {
        return requestContext.isReplied();
    }

    @Override
    public void addPostCallback(Runnable callback) {
        requestContext.addPostCallback(callback);
    }

    @Override
    public List<Runnable> getPostCallback() {
        return requestContext.getPostCallback();
    }

    @Override
    public void setReplyAfterCall(boolean replyAfterCall) {
        requestContext.setReplyAfterCall(replyAfterCall);
    }

    @Override
    public boolean isReplyAfterCall() {
        return requestContext.isReplyAfterCall();
    }
}
