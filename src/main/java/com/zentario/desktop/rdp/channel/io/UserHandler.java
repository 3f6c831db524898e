/*
 * Placeholder channel handler under the fixed name "user". It acts on neither outbound requests
 * nor server data; each call only reports that it went unhandled.
 */
package com.zentario.desktop.rdp.channel.io;

import com.zentario.desktop.codec.OutboundPacket;
import com.zentario.desktop.codec.RdpSession;
import com.zentario.desktop.remote.rdp.client.codec.channel.SimpleHandler;
import com.zentario.desktop.a.b.f.c.c.f.h.a.b.option.OptionBase;
import com.zentario.desktop.counter.api.Counter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserHandler extends SimpleHandler {

    private static final Logger log3 = LoggerFactory.getLogger(UserHandler.class);

    /**
     * @param rdpSession
     */
    public UserHandler(RdpSession rdpSession) {
        super(rdpSession);
    }

    @Override
    public String defaultName() {
        return "user";
    }

    @Override
    public OptionBase open(OutboundPacket request, OutboundPacket lastPacket) {

        // Logs at warn level with the request type and this handler's runtime class, so a subclass
        // reports its own name. It then returns no message.
        log3.warn(request.getClass().getSimpleName() + " is not handled. Channel is "
                + this.getClass().getSimpleName());
         
        return null;
    }

    @Override
    public void handleData(byte[] b, Counter rdpResponseCursor, int dataEnd, OptionBase response) {
        // Goes to standard output rather than log3, and neither b nor rdpResponseCursor is read or
        // advanced.
        System.out.println(this.getClass().getSimpleName() + ", Data  from server is not handled.");
    }

}
