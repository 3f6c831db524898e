/*
 * Drives a VNC connection once the handshake is done. HandshakeData triggers authentication and
 * desktop-session setup through NativeSessionCaller, and a SessionConsumer is registered to
 * receive desktop commands. Decoded client messages become pointer, keyboard and clipboard events
 * for the RdpEventSender, or set the encodings, pixel format and share flag. Desktop commands wait
 * in pendingCommands and go out together when the client requests an update; a request that finds
 * nothing queued waits in pendingUpdate until dispatchCommand queues something. Errors are drawn
 * on the client's screen as a text image before the channel closes, and closing releases the
 * session exactly once.
 */
package com.zentario.desktop.protocol;

import com.zentario.desktop.command.ClipboardCommand;
import com.zentario.desktop.command.SizeCommand;
import com.zentario.desktop.command.VncCommand;
import com.zentario.desktop.core.client.vnc.EncodingClient;
import com.zentario.desktop.core.protocol.message.client.ConfigMessage;
import com.zentario.desktop.core.protocol.message.client.CutTextMessage;
import com.zentario.desktop.core.protocol.message.client.FlagMessage;
import com.zentario.desktop.core.protocol.message.client.IntArrayMessage;
import com.zentario.desktop.core.protocol.message.client.ProtocolMessage;
import com.zentario.desktop.core.protocol.message.client.SharedMessage;
import com.zentario.desktop.core.protocol.message.client.SizeMessage;
import com.zentario.desktop.core.protocol.message.client.ViewportMessage;
import com.zentario.desktop.core.protocol.message.server.ClipboardMessage;
import com.zentario.desktop.core.protocol.message.server.CommandMessage;
import com.zentario.desktop.core.protocol.message.server.Messages;
import com.zentario.desktop.core.protocol.message.server.OutgoingMessage;
import com.zentario.desktop.core.protocol.message.server.PixelFormat;
import com.zentario.desktop.core.support.image.TextImageRenderer;
import com.zentario.desktop.xrdp.session.ResponseChecker;
import com.zentario.desktop.task.pool.TaskScheduler;
import com.zentario.desktop.util.Base64Utils;
import com.zentario.desktop.util.ImageCodec;
import com.zentario.desktop.util.JsonUtils;
import com.zentario.desktop.util.StringUtils2;
import com.zentario.desktop.api.cache.NativeConsumerRegistrar;
import com.zentario.desktop.api.client.Client;
import com.zentario.desktop.api.client.NativeKeyboardEvent;
import com.zentario.desktop.api.client.PointerEvent;
import com.zentario.desktop.api.client.RdpEventSender;
import com.zentario.desktop.api.cmd.Command;
import com.zentario.desktop.api.constant.DesktopType;
import com.zentario.desktop.api.consumer.NativeConsumerAdapter;
import com.zentario.desktop.api.handlers.DesktopHandlerFactory;
import com.zentario.desktop.api.service.NativeSessionCaller;
import com.zentario.desktop.api.vo.TransEnvironment;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.util.concurrent.Future;
import io.netty.util.concurrent.GenericFutureListener;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VncSessionHandler extends ChannelInboundHandlerAdapter {
    private static Logger LOGGER = LoggerFactory.getLogger(VncSessionHandler.class);
    private NativeSessionCaller sessionCaller;
    private HandshakeData handshakeData;
    private boolean shared;
    private int[] clientEncodings;
    private int[] nativeEncodings;
    /**
     * Holds an update request that arrived while no commands were queued; dispatchCommand takes it
     * with getAndSet(null), so it is answered at most once.
     */
    private AtomicReference<ViewportMessage> pendingUpdate = new AtomicReference<>(null);
    private CommandEncoder display;
    /**
     * Created by the first size command or by showSessionError and sent to the client;
     * handlePixelFormat later writes the client's chosen format into this same object.
     */
    private PixelFormat updateFrame;
    private TransEnvironment env;
    /**
     * Commands waiting for the client's next update request; the list is replaced with a new one
     * each time its contents are sent.
     */
    private List<Command> pendingCommands;
    private NativeConsumerRegistrar registrar;
    /**
     * Set by SessionConsumer when the desktop side supplies it; until then, pointer, key and
     * clipboard input is dropped.
     */
    private RdpEventSender eventSender;
    private Client client;
    /**
     * Guards closeSession, which is reached both from the close listener and from exceptionCaught.
     */
    private AtomicBoolean closed = new AtomicBoolean(false);
    /**
     * Only the first size command is sent at once as the screen setup; later ones are queued like
     * drawing commands.
     */
    private AtomicBoolean sizeSent = new AtomicBoolean(false);
    private boolean fullScreenSent = true;
    private Channel channel;
    private boolean allowIgnoreWatermark;
    /**
     * Set by showSessionError; the next encodings message shows this text and closes the session
     * instead of going on with setup.
     */
    private String errorMessage = null;

    public VncSessionHandler(ChannelHandlerContext context, boolean allowIgnoreWatermark) {
        this.channel = context.channel();
        this.allowIgnoreWatermark = allowIgnoreWatermark;
        this.sessionCaller = DesktopHandlerFactory.getHandler();
        // Registering the listener here means the session is released however the channel closes,
        // including when the client closes it.
        channel.closeFuture().addListener(new GenericFutureListener<Future<? super Void>>() {
            @Override
            public void operationComplete(Future<? super Void> future) throws Exception {
                closeSession();
            }
        });
        this.pendingCommands = new ArrayList<>();
        this.display = new CommandEncoder();
    }

    @Override
    public void channelRead(ChannelHandlerContext context, Object message) throws Exception {
        if (message instanceof HandshakeData) {
            handshakeData = (HandshakeData) message;
            initSession(context);
        }

        if (message instanceof ProtocolMessage) {
            // RFB client message types
            switch (((ProtocolMessage) message).getType()) {
                case 0:
                    handlePixelFormat((ConfigMessage) message);
                    break;
                case 2:
                    handleEncodings((IntArrayMessage) message);
                    break;
                case 3:
                    handleUpdateRequest((ViewportMessage) message);
                    break;
                case 4:
                    handleKey((FlagMessage) message);
                    break;
                case 5:
                    handlePointer((SizeMessage) message);
                    break;
                case 6:
                    handleClipboard((CutTextMessage) message);
                    break;
                case 255:
                    handleShareFlag((SharedMessage) message);
                    break;
                default:
                    break;
            }
        } else {
            // Anything that is not a ProtocolMessage, HandshakeData included, is passed on; a
            // ProtocolMessage with an unlisted type is dropped.
            context.fireChannelRead(message);
        }
    }

    private void initSession(final ChannelHandlerContext context) {
        // The Base64 challenge becomes the login name and the Base64 client response becomes the
        // password; this class does no check of its own, and authIdentity receives both.
        String loginName = Base64Utils.encodeBase64(handshakeData.getChallenge());
        String password = Base64Utils.encodeBase64(handshakeData.getResponse());
        Map options = new HashMap();
        SocketAddress address = context.channel().remoteAddress();
        if (address instanceof InetSocketAddress) {
            options.put("clientIP", ((InetSocketAddress) address).getAddress().getHostAddress());
        }

        // The reply map carries the success status, a msg and, on success, the token used below to
        // create the session.
        Map m = sessionCaller.authIdentity("vnc:" + loginName, password, options);
        String tokenId = (String) m.get("msg");
        if (!ResponseChecker.isSuccess(m) || !StringUtils2.isEmpty(tokenId)) {
            // The channel is closed only after the failure message has been written, so the client
            // can still read it.
            send(Messages.authFailure()).addListener(new GenericFutureListener<Future<? super Void>>() {
                @Override
                public void operationComplete(Future<? super Void> future) throws Exception {
                    channel.close();
                }
            });
            return;
        }

        // auth success
        send(Messages.authSuccess());

        // setup session
        tokenId = (String) m.get("token");
        m = sessionCaller.createSession(DesktopType.VNC, tokenId, ImmutableMap.of(
                "width", 0, "height", 0));
        if (!ResponseChecker.isSuccess(m)) {
            String message = (String) m.get("msg");
            LOGGER.error("创建vnc会话失败 : {}", message);
            // The client is already authenticated, so it gets an 800x600 placeholder screen; the
            // message itself is drawn when the client's encodings message arrives.
            showSessionError(message);
            return;
        }
        this.env = JsonUtils.fromJsonOrNull((String) m.get("env"), TransEnvironment.class);
        this.registrar = DesktopHandlerFactory.getHandler().findNativeConsumerRegistrar(env.getSessionId());
        if (registrar == null) {
            // Thrown inside channelRead, so Netty routes it to exceptionCaught, which logs it and
            // closes the connection.
            throw new NullPointerException("找不到对应的会话实例");
        }
        registrar.tryInitForNativeClient();
        // The consumer is registered before waiting for the device, so it may already receive an
        // event sender or commands while waitForDeviceConnected blocks.
        this.registrar.registerNativeConsumer(new SessionConsumer());

        this.client = registrar.getClient();
        // A non-empty return is an error message; an empty one means the device is connected.
        String message = registrar.waitForDeviceConnected();
        if (!StringUtils2.isEmpty(message)) {
            showSessionError(message);
            return;
        }

        this.display.setClient(client);
        if (this.client instanceof EncodingClient) {
            // nativeEncodings stays null when the client is not an EncodingClient, and
            // handleEncodings passes that null on to setRegions.
            this.nativeEncodings = ((EncodingClient) client).getNativeEncodings();
        }

        // update watermark image
        this.display.setScreenImage(registrar.getWaterMarkImage());
    }

    private void handleShareFlag(SharedMessage message) {
        this.shared = message.getFlag() != 0;
    }

    private void handleEncodings(IntArrayMessage message) {
        this.clientEncodings = message.getValues();
        this.display.setSupportedEncodings(clientEncodings);

        // Reached after showSessionError: the stored message is drawn and the channel is closed,
        // and nothing else is set up.
        if (!StringUtils2.isEmpty(errorMessage)) {
            // current session failed
            showClosingMessage(errorMessage);
            return;
        }

        display.setRegions(nativeEncodings);
        // The closing message does not return from here, so the watermark command below can still
        // be queued.
        if (!display.isReady() && !allowIgnoreWatermark) {
            showClosingMessage("运维策略要求会话有水印，但当前客户端不支持水印！");
        }

        if (this.display.hasScreenImage()) {
            dispatchCommand(WaterMarkCommand.INSTANCE);
        }

        if (LOGGER.isInfoEnabled()) {
            LOGGER.info("client encodings={}", JsonUtils.toJsonValue(clientEncodings));
        }
    }

    private void handlePixelFormat(ConfigMessage message) {
        LOGGER.info("client set pixel format : " + message.toString());
        // These calls overwrite fields of the PixelFormat that the first size command or
        // showSessionError created.
        this.updateFrame.setBitsPerPixel(message.getBitsPerPixel());
        this.updateFrame.setDepth(message.getDepth());
        this.updateFrame.setBigEndian(message.isBigEndian());
        this.updateFrame.setTrueColor(message.isTrueColor());
        this.updateFrame.setRedMax(message.getRedMax());
        this.updateFrame.setGreenMax(message.getGreenMax());
        this.updateFrame.setBlueMax(message.getBlueMax());
        this.updateFrame.setRedShift(message.getRedShift());
        this.updateFrame.setGreenShift(message.getGreenShift());
        this.updateFrame.setBlueShift(message.getBlueShift());
    }

    /**
     * One counter is shared by pointer and key events, so each event sent gets the next number in
     * the order events arrive.
     */
    private int eventSequence = 0;

    private void handlePointer(SizeMessage message) {
        if (eventSender != null) {
            int mask = message.getButtonMask();
            // Every event carries MOVE, even with no button pressed. Example: mask 0x09 gives MOVE
            // | BUTTON_LEFT | WHEEL_UP, and bits above 0x10 are ignored.
            int flags = SizeMessage.MOVE;
            if ((mask & 1) != 0) {
                flags |= SizeMessage.BUTTON_LEFT;
            }

            if ((mask & 2) != 0) {
                flags |= SizeMessage.BUTTON_RIGHT;
            }

            if ((mask & 4) != 0) {
                flags |= SizeMessage.BUTTON_MIDDLE;
            }

            if ((mask & 8) != 0) {
                flags |= SizeMessage.WHEEL_UP;
            }

            if ((mask & 0x10) != 0) {
                flags |= SizeMessage.WHEEL_DOWN;
            }
            int _mask = SizeMessage.DEFAULT_EXTRA;
            PointerEvent event = new PointerEvent(eventSequence++, message.getX(), message.getY(), flags, _mask);
            eventSender.send(event);
        }
    }

    private void handleKey(FlagMessage message) {
        if (eventSender != null) {
            NativeKeyboardEvent event = new NativeKeyboardEvent(eventSequence++);
            event.setScanCode(message.getScanCode());
            event.setFlags(message.getFlags());
            // fire keydown or keyup event
            eventSender.sendNativeKeyboard(event);
        }
    }

    private void handleClipboard(CutTextMessage message) {
        if (eventSender != null) {
            String text = message.getText();
            eventSender.setClipboard(text);
        }
    }

    private synchronized void handleUpdateRequest(ViewportMessage message) {
        boolean fullScreen = true;
        if (message != null) {
            fullScreen = message.isFullScreen();
        }
        if (!fullScreen && !fullScreenSent) {
            // force to send screen update first
            fullScreenSent = true;
            Command instruction = client.getFullScreenInstruction();
            CommandMessage update = new CommandMessage(this.display);
            update.setCommands(ImmutableList.of(instruction));
            send(update);
            return;
        }

        // With nothing queued, the request is parked, replacing any earlier parked one, and is
        // answered when dispatchCommand next queues a command.
        if (this.pendingCommands.size() == 0) {
            pendingUpdate.set(message);
        } else {
            CommandMessage update = new CommandMessage(this.display);
            // All queued commands go out in one message, in the order they were queued; a new list
            // takes their place for the next update.
            List commands = this.pendingCommands;
            this.pendingCommands = new ArrayList<>();
            update.setCommands(commands);
            send(update);
        }
    }

    /**
     * Receives the desktop session's callbacks from the registrar and feeds them into this
     * handler's fields and command queue.
     */
    private class SessionConsumer extends NativeConsumerAdapter {

        @Override
        public void setRdpEventSender(RdpEventSender sender) {
            eventSender = sender;
        }

        @Override
        public void disconnect(String message) {
            showClosingMessage(message);
        }

        @Override
        public TransEnvironment getEnv() {
            return env;
        }

        @Override
        public void addInstruction(Command cmd) {
            // Once showClosingMessage sets stopped, desktop commands are ignored so nothing
            // follows the closing image; the size command sent at once releases the reference
            // added here in handleSizeCommand.
            if (cmd != null && !stopped) {
                cmd.addReference();
                dispatchCommand(cmd);
            }
        }
    }

    /**
     * Synchronized on the handler like handleUpdateRequest, so queuing a command and flushing the
     * queue never run at the same time; the nested call to handleUpdateRequest re-enters the same
     * monitor.
     */
    private synchronized void dispatchCommand(Command cmd) {
        switch (cmd.getType()) {
            case SIZE_CMD:
                if (sizeSent.compareAndSet(false, true)) {
                    handleSizeCommand((SizeCommand) cmd);
                } else {
                    pendingCommands.add(cmd);
                }
                break;
            case CURSOR_CMD:
                pendingCommands.add(cmd);
                break;
            // Clipboard text is sent at once, outside the update-request cycle.
            case CLIPBOARD_CMD:
                handleClipboardCommand((ClipboardCommand) cmd);
                break;
            // Other command types that are not drawable are dropped.
            default:
                if (cmd.isDrawable()) {
                    pendingCommands.add(cmd);
                }
        }
        // A parked request is taken and cleared in one step and then answered with everything
        // queued so far.
        if (pendingCommands.size() > 0 && pendingUpdate.get() != null) {
            handleUpdateRequest(pendingUpdate.getAndSet(null));
        }
    }

    private void handleSizeCommand(SizeCommand cmd) {
        updateFrame = new PixelFormat();
        updateFrame.setWidth(cmd.getWidth());
        updateFrame.setHeight(cmd.getHeight());
        updateFrame.setTitle(StringUtils2.concat(env.getHost(), "VNC Session"));
        this.display.setPixelFormat(updateFrame);
        // The PixelFormat goes to the client first, and then the reference taken in addInstruction
        // is released, since this command is never queued.
        send(updateFrame);
        cmd.removeReferenceAndTryFree();
    }

    private void showSessionError(String message) {
        this.errorMessage = StringUtils2.concat(message, "Session Create Failed!");

        updateFrame = new PixelFormat();
        updateFrame.setWidth(800);
        updateFrame.setHeight(600);
        updateFrame.setTitle("Session Create Failed!");
        this.display.setPixelFormat(updateFrame);
        send(updateFrame);
    }

    private void handleClipboardCommand(ClipboardCommand cmd) {
        send(new ClipboardMessage(cmd.getText()));
    }

    private void closeSession() {
        // compareAndSet lets only the first caller release the registrar and reset the display; a
        // failure of the first is logged and does not stop the second.
        if (closed.compareAndSet(false, true)) {
            if (registrar != null) {
                try {
                    registrar.close("VNC viewer窗口已关闭");
                } catch (Throwable throwable) {
                    LOGGER.error("fail to disconnect client", throwable);
                }
            }
            try {
                display.reset();
            } catch (Throwable throwable) {
            }
        }
    }

    private Lock writeLock = new ReentrantLock();

    /**
     * The lock serializes sends from the channel's thread and from the threads that dispatch
     * desktop commands; an IOException becomes a RuntimeException, which reaches exceptionCaught
     * when it is raised inside channelRead.
     */
    private ChannelFuture send(OutgoingMessage message) {
        try {
            writeLock.lock();
            return message.send(channel);
        } catch (IOException ex) {
            throw new RuntimeException("send packet failed", ex);
        } finally {
            writeLock.unlock();
        }
    }

    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
        LOGGER.error("channel exception", cause);
        closeSession();
        ctx.close();
    }

    private volatile boolean stopped = false;

    protected void showClosingMessage(String message) {
        // stopped makes this run only once, and it also makes SessionConsumer ignore any further
        // desktop commands.
        if (stopped) {
            return;
        }
        stopped = true;

        int width = 400;
        int height = 300;
        BufferedImage image = new TextImageRenderer("Window Is Closing: \n" + StringUtils2.concat(message, ""), width, height).render();
        // The image is centred on the current screen and clamped at 0: on a 1024x768 display it
        // starts at (312, 234), and on one narrower than 400 it starts at x 0.
        int startX = Math.max(0, (display.getWidth() - width) / 2);
        int startY = Math.max(0, (display.getHeight() - height) / 2);

        // The image goes out as strips of at most 64 rows; for 300 rows that is y = 0, 64, 128,
        // 192, 256 with heights 64, 64, 64, 64 and 44.
        for (int y = 0; y < height; y += 64) {
            try {
                int totalHeight = Math.min(64, height - y);
                VncCommand cmd = new VncCommand(7, startX, startY + y, width, totalHeight);
                cmd.write(9);
                BufferedImage subImage = image.getSubimage(0, y, width, totalHeight);
                byte[] bytes = ImageCodec.encodeJpegBytes(subImage, 1.0F);
                cmd.writeInt(bytes.length);
                cmd.write(bytes);
                cmd.addReference();
                // The strips are dispatched directly rather than through SessionConsumer, because
                // stopped is already true and addInstruction would drop them; they are sent on the
                // client's next update request.
                dispatchCommand(cmd);
            } catch (IOException e) {
            }
        }

        // The 4-second delay on another thread gives the client time to request and draw the
        // strips before the channel closes.
        TaskScheduler.getInstance().submit(() -> {
            try {
                Thread.sleep(4000);
            } catch (InterruptedException e) {
            }
            channel.close();
        });
    }
}
