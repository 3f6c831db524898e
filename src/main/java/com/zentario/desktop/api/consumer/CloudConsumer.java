/*
 * Declares the session contract for a cloud desktop consumer. Instructions arrive through the
 * inherited addInstruction, and output leaves through sendMessage, which is paired with
 * flushMessages; both declare IOException. Around that flow it groups the connection lifecycle
 * (start, isConnected, disconnect), frame request accounting, controller and recorder flags, full
 * screen requests, image quality, speed and traffic figures, and config reload. Most state is
 * exposed as getter and setter pairs. Every member is abstract, so no behaviour or call order is
 * fixed here.
 */
package com.zentario.desktop.api.consumer;

import com.zentario.desktop.command2.EventRecorder;
import com.zentario.desktop.core.consumer.config.ConsumerConfig;
import com.zentario.desktop.profiler.checkpoint.CmdStepProfiler;
import com.zentario.desktop.api.cache.ImageQuality;
import com.zentario.desktop.api.cmd.Command;
import com.zentario.desktop.api.util.MessageSource;
import com.zentario.desktop.api.vo.ClientInfo;

import java.io.IOException;
import java.util.Locale;

public interface CloudConsumer extends CmdConsumer {
    /**
     * 执行disconnect操作
     */
    void disconnect();

    /**
     * setMessageSource操作
     *
     */
    void setMessageSource(MessageSource messageSource);

    /**
     * 清除缓存数据
     */
    void clearCache();

    /**
     * 判断add的ins是否可以阻断
     *
     */
    boolean blockAddInstruction(Command command);

    /**
     * 判断是否是控制者
     *
     */
    boolean isController();

    /**
     * 设置控制者状态
     *
     */
    void setController(boolean isController);

    /**
     * 获取最后一次开始捕获桌面时间
     *
     */
    long getStartTime();

    /**
     * 获取用户登录时所使用的key
     *
     */
    String getLoginKey();

    void setLoginKey(String key);

    /**
     * 用户id,不同用户的userId不同
     *
     */
    int getUserId();

    /**
     * 会话id,不同会话的sessionID不同
     *
     */
    int getSessionId();

    String getUserName();

    int getUserType();

    /**
     * 是否已经建立连接
     *
     */
    boolean isConnected();

    void start();

    /**
     * Takes no arguments, unlike addFrameRequest, which records a size, a time and a thread id for
     * each request.
     */
    void onFrameRequest();

    /**
     * 添加请求
     *
     * @param time 传输时间
     */
    void addFrameRequest(long size, long time, long threadId);

    /**
     * 获取最后一次完成请求时间,连接不正常时使用
     *
     */
    long getLastFrameRequestCompletedTime();

    /**
     * 发送RemoteMessage
     */
    boolean sendMessage(Command rm) throws IOException;

    /**
     * Declared apart from sendMessage, so output that has been sent may still need an explicit
     * flush, and either step can fail with IOException.
     */
    void flushMessages() throws IOException;

    /**
     * 判断录制是否正常
     *
     */
    boolean isRecorderOK();

    /**
     * 设置录制状态
     *
     */
    void setRecorderOK(boolean isOk);
    void setClipboard(String clipboard);

    /**
     * 获取用户的语言环境
     *
     */
    Locale getLocale();
    void setLocale(Locale locale);

    void updateClientInfo(ClientInfo clientInfo);

    int getMaxFrameRequestSize();
    void setMaxFrameRequestSize(int maxRequestSize);

    ClientInfo getClientInfo();

    boolean isDesktopVisible();
    void setDesktopVisible(boolean visible);

    /**
     * Determine current instruction should be processed or discarded
     */
    boolean shouldDispatchInstruction();

    ImageQuality getImageQuality();
    void setImageQuality(ImageQuality imageQuality);

    boolean needFullScreen();
    boolean finishFullScreen();
    void requestFullScreen();

    int getFetchBufferSize();
    void setFetchBufferSize(int fetchBufferSize);

    // 传输速度
    long getTransferSpeed();
    // 处理速度
    long getProcessSpeed();

    void onClientChanged();
    void onImageQualityChanged();

    /**
     * Adds received and sent traffic amounts for a span given in seconds.
     */
    void addDataTraffic(long addRx, long addTx, long seconds);
    /**
     * A second ImageQuality pair, kept apart from getImageQuality and setImageQuality.
     */
    ImageQuality getCurrentImageQuality();
    void setCurrentImageQuality(ImageQuality currentImageQuality);

    CmdStepProfiler getCommandEvaluator();
    void setCommandEvaluator(CmdStepProfiler evaluator);

    boolean isSendOver();

    boolean isBpgSupported();
    void setBpgSupported(boolean bpgSupported);

    boolean isMobile();
    boolean isHtml5();

    void setNetDelay(int ms);

    void reloadConsumerConfig(boolean force);
    ConsumerConfig getConsumerConfig();
    /**
     * Accepts config content as a String, while getConsumerConfig returns a ConsumerConfig and
     * reloadConsumerConfig takes a force flag.
     */
    void setConsumerConfig(String content);

    void setDesktopEventRecorder(EventRecorder recordEvent);
    String getConsumerUuid();

    /**
     * Options are keyed by name and take an Object value, so caller and implementation must agree
     * on the value type for each name.
     */
    void setOptions(String name, Object value);
}
