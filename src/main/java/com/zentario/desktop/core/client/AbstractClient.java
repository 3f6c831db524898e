/*
 * Provides default behaviour for Client implementations: connection state derived from one error
 * code, input handlers that ignore or reject events, empty cache and cursor answers, and a
 * full-screen command built from whatever loadScreenShot returns. Subclasses drive the state
 * through fireStatusChanged. It is the one place where errorCode, errorMsg and connected change
 * together, so isConnected, isError and getErrorCode agree with the last call to it.
 */
package com.zentario.desktop.core.client;

import com.zentario.desktop.command.BitmapCacheCommand;
import com.zentario.desktop.command.ImageChunker;
import com.zentario.desktop.command.CursorCommand2;
import com.zentario.desktop.command.Frame;
import com.zentario.desktop.profiler.checkpoint.CmdStepProfiler;
import com.zentario.desktop.util.StringUtils2;
import com.zentario.desktop.api.client.Client;
import com.zentario.desktop.api.client.FileTransfer;
import com.zentario.desktop.api.client.KeyEvent;
import com.zentario.desktop.api.client.NativeKeyboardEvent;
import com.zentario.desktop.api.client.PointerEvent;
import com.zentario.desktop.api.client.RDPKeyEvent;
import com.zentario.desktop.api.cmd.Command;
import com.zentario.desktop.api.consumer.NativeConsumer;
import com.zentario.desktop.api.exception.ZentarioException;

import java.awt.image.BufferedImage;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * client基础实现.
 */
public abstract class AbstractClient implements Client {
    public static String AUTH_FAIL = "Auth fail";
    protected int errorCode = 0;
    protected String errorMsg = null;
    protected boolean connected = false;
    protected CmdStepProfiler evaluator;
    protected NativeConsumer nativeConsumer;
    protected boolean shouldRender = true;
    /**
     * Maps each accepted spelling of a charset name to its canonical Java name. Lookups are
     * case-sensitive, so "Utf8" or "Gbk" get null.
     */
    protected static Map<String, String> charsets = new HashMap<String, String>() {
        {
            put("utf8", "UTF-8");
            put("UTF8", "UTF-8");
            put("UTF-8", "UTF-8");
            put("utf-8", "UTF-8");
            put("gbk", "GBK");
            put("GBK", "GBK");
        }
    };

    @Override
    public void send(RDPKeyEvent event) throws ZentarioException {
        // Raw RDP and native keyboard events are rejected with an exception; a subclass that
        // handles them must override these methods.
        throw new ZentarioException("Unsupported method.");
    }

    @Override
    public void send(NativeKeyboardEvent event) throws ZentarioException {
        throw new ZentarioException("Unsupported method.");
    }

    /**
     * Key, pointer and clipboard input are silently ignored by default rather than rejected.
     */
    @Override
    public void send(KeyEvent e) throws ZentarioException {

    }

    @Override
    public void send(PointerEvent e) throws ZentarioException {
    }

    @Override
    public void setClipboard(String text) throws Exception {

    }

    @Override
    public Command getFullScreenInstruction() throws ZentarioException {
        // loadScreenShot comes from the subclass. The frame places the whole image at origin 0,0,
        // and null means there is no screen image yet.
        BufferedImage image = loadScreenShot();
        if (image != null) {
            return new Frame(0, 0, new ImageChunker(image));
        }
        return null;
    }

    @Override
    public CursorCommand2 getCurrentCursor() {
        return null;
    }

    @Override
    public List<Command> loadCache() {
        // 返回空列表
        return Collections.emptyList();
    }

    @Override
    public BitmapCacheCommand getBitmapCache(int b, int c) {
        return null;
    }

    @Override
    public boolean isConnected() {
        return connected;
    }

    @Override
    public boolean isError() {
        // Any nonzero code counts as an error, positive or negative.
        return errorCode != 0;
    }

    @Override
    public int getErrorCode() {
        return errorCode;
    }

    @Override
    public String getErrorMsg() {
        // Never returns null, so callers can display or concatenate it without a check.
        return errorMsg != null ? errorMsg : "";
    }

    @Override
    public void fireStatusChanged(int errorNo, String error) {
        this.errorCode = errorNo;
        this.errorMsg = error;
        // 只要errorNo==0，就认为已连接
        this.connected = (this.errorCode == 0);
    }

    @Override
    public void setEvaluator(CmdStepProfiler eval) {
        this.evaluator = eval;
    }

    @Override
    public FileTransfer getFileTransfer() {
        return null;
    }

    @Override
    public void config(ConfigParam cp, String[] params) throws ZentarioException {

    }

    @Override
    public void registerNativeConsumer(NativeConsumer consumer) {
        this.nativeConsumer = consumer;
    }

    /**
     * 解析屏幕尺寸字符串.
     * <p/>
     * 字符串格式：以<code>x</code>分隔的两个整数<br/>
     * 任何其它格式都会引起解析错误，返回null.
     *
     * @param str 分辨率字符串
     * @return 长度为2数组，依次为<code>x</code>前后的两个数值.
     */
    protected int[] parseScreen(String str) {
        // Returns the integers before and after a single x, in that order: "1024x768" gives {1024,
        // 768}. "1024x768x2" splits into three parts and "1024x" into one, because split drops
        // trailing empty strings, so both return null. "x768" reaches parseInt("") and throws,
        // which also gives null.
        if (!StringUtils2.isEmpty(str)) {
            String[] parts = str.split("x");
            if (parts.length == 2) {
                try {
                    int height = Integer.parseInt(parts[0]);
                    int width = Integer.parseInt(parts[1]);
                    return new int[]{height, width};
                } catch (Exception e) {
                    // 格式错误，返回null
                }
            }
        }
        return null;
    }
}
