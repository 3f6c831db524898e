/*
 * Contract for one remote session that several consumers share. Browser WebSocket consumers and
 * desktop delegate CloudConsumers join it, and it broadcasts commands to them. Their key and
 * pointer input goes to the remote host, and one consumer at a time can be controller. The session
 * also handles hold timeouts, recording, and closing with a reason. Methods marked @Override
 * restate members of the extended NativeConsumerRegistrar and RdpEventSender interfaces, so
 * callers holding a CloudCache reach them directly.
 */
package com.zentario.desktop.api.cache;

import com.zentario.desktop.command2.EventRecorder;
import com.zentario.desktop.api.client.Client;
import com.zentario.desktop.api.client.FileTransfer;
import com.zentario.desktop.api.client.KeyEvent;
import com.zentario.desktop.api.client.PointerEvent;
import com.zentario.desktop.api.client.RdpEventSender;
import com.zentario.desktop.api.cmd.Command;
import com.zentario.desktop.api.constant.DeskProtocol;
import com.zentario.desktop.api.consumer.CloudConsumer;
import com.zentario.desktop.api.consumer.CmdConsumer;
import com.zentario.desktop.api.consumer.WebSocketConsumer;
import com.zentario.desktop.api.exception.ZentarioException;
import com.zentario.desktop.api.vo.TransEnvironment;
import com.zentario.files.disk.SessionDisk;

import java.awt.image.BufferedImage;
import java.util.List;

public interface CloudCache extends NativeConsumerRegistrar, RdpEventSender {

    SessionDisk getSessionDisk();

    void addConsumer(WebSocketConsumer consumer) throws ZentarioException;

    /**
     * Joins a desktop delegate's consumer (DesktopConsumer2): it gets the session's commands as a browser's does.
     */
    void addConsumer(CloudConsumer consumer);

    void sendWBEvent(final String context, CloudConsumer consumer);

    void sendTryControl(CloudConsumer consumer);

    List<Command> afterRecorderInitCreated();

    void recorderFullScreen();

    DeskProtocol getProtocol();

    void clientChanged(final WebSocketConsumer consumer);

    void userNeedFullScreen(final CmdConsumer consumer);

    void startRender(WebSocketConsumer consumer);

    void init(long sessionId) throws ZentarioException;

    BufferedImage printScreen(int width, int height);

    void stopRecordNow();

    boolean onImageQualityChanged();

    void broadcastCommand(Command command);

    boolean checkDeskHold();

    void fireDeskHoldAction();

    void send(KeyEvent event) throws ZentarioException;

    /**
     * Declared again here from RdpEventSender; key events have their own send overload declared
     * only in this interface.
     */
    @Override
    void send(PointerEvent event) throws ZentarioException;

    void sendStrWithKeyboard(String str) throws ZentarioException;

    void tempHold(int controllerUserId);

    void setDeskHold(int dock_timeout, int tick_timeout);

    void changeController(int endpointId, boolean fc, int userId);

    void notifyConsumerOpen(WebSocketConsumer consumer);

    void tickOutUser(int userId, String desc);

    void disconnect(WebSocketConsumer consumer);

    void close();

    /**
     * The reason passed here is what getCloseReason later reports; the no-argument close gives
     * none.
     */
    @Override
    void close(String desc);

    void onDisableShare();

    WebSocketConsumer findConsumer(int endpointId);

    int getCreator();

    int getSessionId();

    boolean isDebugSession();

    boolean isInited();

    @Override
    TransEnvironment getEnv();

    long getSessionStartTime();

    void setSessionStartTime(long startTime);

    boolean isRunning();

    boolean isInitiativeClose();

    void onOperation();

    void setInitiativeClose(boolean initiativeClose);

    @Override
    void setClipboard(String str);

    /**
     * The value is an untyped Object; the key says which credential (user name, password or
     * private key) it carries.
     */
    void setOptions(CloudCacheOptions key, Object value);

    boolean isStopped();

    /**
     * The reason the session was closed with (close(desc)); null while open or when none was given.
     */
    String getCloseReason();

    /**
     * Used when naming record files, so a recorder can tell one session's files from another's.
     */
    String getRecordFilePrefix(); // for recorder

    EventRecorder getDesktopEventRecorder();

    @Override
    Client getClient();

    String getKey();

    CacheType getType();

    void broadcastErrorCommand(String reason);

    void onDesktopVisible(CloudConsumer consumer);

    boolean isController(final CloudConsumer consumer);

    FileTransfer getFileTransfer();

    boolean isBuiltMetaOnRecord();

    /**
     * No-op defaults, so only caches that launch remote applications need to override these two
     * hooks.
     */
    default void onRemoteAppLaunchSuccess() {

    }

    default void enableRemoteAppInput() {

    }

    /**
     * Kind of session a cache serves, as reported by getType().
     */
    enum CacheType {
        NORMAL, DEBUG, RECORD, SHELL
    }

}
