/*
 * Contract a request handler uses to read the request's path, packet, fields and addresses, to
 * reply or send packets, and to register callbacks that RequestManager runs after the handler.
 */
package com.zentario.stunnel.bind;

import com.zentario.common.util.Dict;
import com.zentario.stunnel.EndpointAddress;
import com.zentario.stunnel.packet.Packet;

import java.util.List;
import java.util.Map;

public interface RequestContext {

    String path();

    Packet packet();

    Dict dict();

    String remoteIp();

    EndpointAddress source();

    EndpointAddress target();

    EndpointAddress connectedAddress();

    void reply(Map response);

    void send(Packet packet);

    boolean isReplied();

    void addPostCallback(Runnable postCallback);

    List<Runnable> getPostCallback();

    void setReplyAfterCall(boolean replyAfterCall);

    boolean isReplyAfterCall();
}
