/*
 * Desktop client for the SSH protocol that sends command permit replies to the remote side. It
 * also calls resetConnection when a native consumer that is not a shadow consumer registers.
 */
package com.zentario.desktop.disk;

import com.zentario.desktop.core.session.ClientContext;
import com.zentario.desktop.api.client.AuditableClient;
import com.zentario.desktop.api.client.delegate.CommandPermitRequest;
import com.zentario.desktop.api.client.ssh.ReplyPermitRequest;
import com.zentario.desktop.api.constant.DeskProtocol;
import com.zentario.desktop.api.consumer.NativeConsumer;
import com.zentario.desktop.api.consumer.NativeShadowConsumer;
import com.zentario.desktop.api.exception.ZentarioException;
import com.zentario.desktop.api.exception.DelegateException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 桌面客户端
 *
 */
public class SshDesktopClient extends DesktopClient implements AuditableClient {

    private static final Logger logger = LoggerFactory.getLogger(SshDesktopClient.class);

    public SshDesktopClient(ClientContext context) throws Exception {
        super(context);
        // Any protocol other than SSH fails construction after the superclass constructor has
        // already run.
        if (this.context.getProtocol() != DeskProtocol.SSH) {
            throw new IllegalArgumentException("'SSH' protocol expected but '" + this.context.getProtocol() + "' found");
        }
    }

    @Override
    public void replyPermit(ReplyPermitRequest request) throws ZentarioException {
        // A send failure is logged and rethrown as ZentarioException without the original cause
        // attached.
        try {
            // Copies permit, result, total, current and message from the reply into a
            // CommandPermitRequest sent through the inherited sendRequest.
            this.sendRequest(new CommandPermitRequest(request.getPermit(), request.getResult(), request.getTotal(),
                    request.getCurrent(), request.getMsg()));
        } catch (DelegateException srcEx) {
            logger.error("send client config request failed", srcEx);
            throw new ZentarioException("send client config request failed");
        }
    }

    @Override
    public void registerNativeConsumer(NativeConsumer consumer) {
        super.registerNativeConsumer(consumer);
        // Shadow consumers are registered without a reset; every other consumer triggers
        // resetConnection after the superclass has registered it.
        if (!(consumer instanceof NativeShadowConsumer)) {
            resetConnection();
        }
    }

}
