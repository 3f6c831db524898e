/*
 * Abstract BaseHandler that adds no behaviour of its own, unlike the chunk-reassembling
 * BufferedHandler.
 */
package com.zentario.desktop.remote.rdp.client.codec.channel;

import com.zentario.desktop.codec.RdpSession;

public abstract class SimpleHandler extends BaseHandler {

    /**
     * @param session  instance
     */
    public SimpleHandler(RdpSession session) {
        super(session);
    }

}
