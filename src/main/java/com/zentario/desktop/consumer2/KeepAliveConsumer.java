/*
 * Keep-alive consumer that adds nothing to AbstractConsumer; its idle check simply delegates to
 * the parent's isNoPing.
 */
package com.zentario.desktop.consumer2;

import com.zentario.desktop.api.exception.ZentarioException;
import com.zentario.desktop.api.vo.TransEnvironment;
import com.zentario.desktop.api.websocket.Connection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KeepAliveConsumer extends AbstractConsumer {

    private static Logger logger = LoggerFactory.getLogger(KeepAliveConsumer.class);

    public KeepAliveConsumer(TransEnvironment env, Connection connection) throws ZentarioException {
        super(env, connection);
    }

    @Override
    public boolean isNoPing(long timeout) {
        return super.isNoPing(timeout);
    }

}
