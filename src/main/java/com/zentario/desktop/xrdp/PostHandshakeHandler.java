package com.zentario.desktop.xrdp;

import com.zentario.desktop.api.cache.NativeConsumerRegistrar;
import com.zentario.desktop.api.client.Client;
import com.zentario.desktop.api.client.NativeKeyboardEvent;
import com.zentario.desktop.api.client.PointerEvent;
import com.zentario.desktop.api.client.RdpEventSender;
import com.zentario.desktop.api.cmd.Command;
import com.zentario.desktop.api.constant.DesktopType;
import com.zentario.desktop.api.consumer.NativeConsumerAdapter;
import com.zentario.desktop.api.handlers.DesktopHandlerFactory;
import com.zentario.desktop.api.vo.TransEnvironment;
import com.zentario.desktop.model.BaseEntity;
import com.zentario.desktop.model.LabeledEntity;
import com.zentario.desktop.model.PostActionHolder;
import com.zentario.desktop.task.pool.TaskScheduler;
import com.zentario.desktop.util.JsonUtils;
import com.zentario.desktop.util.StringUtils2;
import com.zentario.desktop.xrdp.packet.GeometryMessage;
import com.zentario.desktop.xrdp.packet.KeyMessage;
import com.zentario.desktop.xrdp.packet.MouseMessage;
import com.zentario.desktop.xrdp.packet.RawMessage;
import com.zentario.desktop.xrdp.packet.StringMessage;
import com.zentario.desktop.xrdp.session.ResponseChecker;
import com.zentario.desktop.xrdp.session.XRdpSessionInfo;
import com.google.common.collect.ImmutableMap;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.util.ReferenceCountUtil;

import java.awt.image.BufferedImage;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * After the handshake: takes the login result of AuthResultFactory, opens the desktop session it
 * grants, passes the module's input on to it and sends the session's screen back as tiles.
 * Refusals are shown as a closing dialog.
 */
public class PostHandshakeHandler extends ChannelInboundHandlerAdapter {
    private static final Logger log = LoggerFactory.getLogger(PostHandshakeHandler.class);

    private final RdpSession rdpSession;
    private final XRdpSessionInfo info;
    private final AuthResultFactory authProvider;
    private final AtomicBoolean repaintPending = new AtomicBoolean(false);
    private volatile RdpEventSender eventSender;
    private volatile boolean released;
    private NativeConsumerRegistrar registrar;
    private TransEnvironment env;
    private Client client;

    public PostHandshakeHandler(RdpSession rdpSession, XRdpSessionInfo info, AuthResultFactory authProvider) {
        this.rdpSession = rdpSession;
        this.info = info;
        this.authProvider = authProvider;
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        try {
            if (msg instanceof BaseEntity) {
                onIdentity((BaseEntity) msg);
            } else if (eventSender == null) {
                log.debug("xrdp message {} before the session, ignored", msg);
            } else if (msg instanceof MouseMessage) {
                MouseMessage m = (MouseMessage) msg;
                eventSender.send(new PointerEvent(0, m.getXPos(), m.getYPos(), Integer.valueOf(m.getFlags())));
            } else if (msg instanceof KeyMessage) {
                KeyMessage m = (KeyMessage) msg;
                eventSender.sendNativeKeyboard(new NativeKeyboardEvent(m.getTimestamp(), m.getKeyState(), m.getKeyCode()));
            } else if (msg instanceof StringMessage) {
                eventSender.setClipboard(((StringMessage) msg).getText());
            } else if (msg instanceof GeometryMessage) {
                GeometryMessage m = (GeometryMessage) msg;
                eventSender.sendRectInvalidate(m.getX(), m.getY(), m.getWidth(), m.getHeight());
            } else if (msg instanceof RawMessage) {
                eventSender.sendXRDPChannelData((RawMessage) msg);
            }
        } finally {
            ReferenceCountUtil.release(msg);
        }
    }

    private void onIdentity(BaseEntity identity) {
        if (identity instanceof LabeledEntity) {
            LabeledEntity refused = (LabeledEntity) identity;
            rdpSession.showClosingDialog(refused.getIndex(), refused.getLabel(), true);
            return;
        }
        if (!(identity instanceof PostActionHolder) || ((PostActionHolder) identity).hasPostAction()) {
            // missing credentials, or a two-factor / approval step the bridge has no dialog for
            rdpSession.showClosingDialog(1, "login not completed", true);
            return;
        }
        Map m = DesktopHandlerFactory.getHandler().createSession(DesktopType.RDP, identity.getName(),
                ImmutableMap.of("width", info.getWidth(), "height", info.getHeight()));
        if (!ResponseChecker.isSuccess(m)) {
            rdpSession.showClosingDialog(1, StringUtils2.concat((String) m.get("msg"), "create session failed"), true);
            return;
        }
        env = JsonUtils.fromJsonOrNull((String) m.get("env"), TransEnvironment.class);
        registrar = DesktopHandlerFactory.getHandler().findNativeConsumerRegistrar(env.getSessionId());
        if (registrar == null) {
            rdpSession.showClosingDialog(1, "session not found", true);
            return;
        }
        registrar.tryInitForNativeClient();
        registrar.registerNativeConsumer(new SessionConsumer());
        client = registrar.getClient();
        String message = registrar.waitForDeviceConnected();
        if (!StringUtils2.isEmpty(message)) {
            rdpSession.showClosingDialog(1, message, true);
        }
    }

    /**
     * Drawing commands only mark the screen dirty; one repaint at a time sends the whole screen.
     */
    private void scheduleRepaint() {
        if (!released && repaintPending.compareAndSet(false, true)) {
            TaskScheduler.getScheduler().schedule(this::repaint, 40, TimeUnit.MILLISECONDS);
        }
    }

    private void repaint() {
        repaintPending.set(false);
        try {
            BufferedImage screen = client == null ? null : client.loadScreenShot();
            if (screen != null && !released) {
                int w = Math.min(screen.getWidth(), info.getWidth());
                int h = Math.min(screen.getHeight(), info.getHeight());
                rdpSession.setUpdateState(0);
                rdpSession.sendImageRegion(0, 0, w, h, screen);
                rdpSession.setUpdateState(1);
            }
        } catch (Exception e) {
            log.warn("xrdp repaint failed", e);
        }
    }

    public void release() {
        if (released) {
            return;
        }
        released = true;
        if (registrar != null) {
            registrar.close("xrdp connection closed");
        }
    }

    private class SessionConsumer extends NativeConsumerAdapter {
        @Override
        public void setRdpEventSender(RdpEventSender sender) {
            eventSender = sender;
        }

        @Override
        public void disconnect(String message) {
            rdpSession.showClosingDialog(0, message, true);
        }

        @Override
        public TransEnvironment getEnv() {
            return env;
        }

        @Override
        public void addInstruction(Command cmd) {
            if (cmd != null && cmd.isDrawable()) {
                scheduleRepaint();
            }
        }
    }
}
