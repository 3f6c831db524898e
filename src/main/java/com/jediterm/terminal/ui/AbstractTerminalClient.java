/*
 * Bridges a desktop-style client to a terminal emulator widget. openSession builds an 80x24 widget
 * and a session over the connector that a subclass supplies. Incoming key events are then
 * translated into terminal bytes and written to that connector. Size changes are clamped, sent as
 * a command when connected, and applied to the widget. Screen and buffer queries read the widget's
 * terminal, so they need openSession to have run first.
 */
package com.jediterm.terminal.ui;

import com.zentario.desktop.core.client.AbstractClient;
import com.zentario.desktop.command.CursorCommand;
import com.zentario.desktop.command.FullBufferCommand;
import com.zentario.desktop.command.SizeCommand;
import com.zentario.desktop.connection.session.KeyboardEvent;
import com.zentario.desktop.filetransfer.zmodem.SshKeymap;
import com.zentario.desktop.util.StringUtils2;
import com.zentario.desktop.api.client.KeyEvent;
import com.zentario.desktop.api.client.PointerEvent;
import com.zentario.desktop.api.client.RDPKeyEvent;
import com.zentario.desktop.api.cmd.Command;
import com.zentario.desktop.api.constant.DesktopType;
import com.zentario.desktop.api.exception.ZentarioException;
import com.zentario.desktop.api.vo.TransEnvironment;
import com.jediterm.terminal.TtyConnector;
import com.jediterm.terminal.ui.settings.DefaultSettingsProvider;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractTerminalClient extends AbstractClient {

    private static final Logger log = LoggerFactory.getLogger(AbstractTerminalClient.class);

    public static String AUTH_CANCEL = "Auth cancel";

    protected TransEnvironment env;
    protected String proxyUserName = "anyuser";
    protected String proxyPassword = "anypassword";
    protected String proxyHost;
    protected int proxyPort;
    protected String host = null;
    protected int port;
    protected String charset = "UTF-8";

    protected boolean disconnectCalled = false;

    protected JediTermWidget myTerminal;
    protected TtyConnector connector;

    /**
     * Last applied size. It stays 0 until setSize accepts a positive pair, so the first valid call
     * always counts as a change.
     */
    protected int rows = 0;
    protected int cols = 0;


    protected AbstractTerminalClient() {
    }


    public void openSession() {
        // The widget must exist before the session, since createTerminalSession is called on it;
        // the connector from the subclass is created first and handed in.
        myTerminal = new JediTermWidget(80, 24, new DefaultSettingsProvider());
        connector = createTtyConnector();
        TerminalSession session = myTerminal.createTerminalSession(connector);
        session.start();
    }

    protected void setCharset(String charset) {
        // The requested name is looked up in the inherited charsets map. An empty or missing
        // mapping leaves the current charset as it is, and a live connector is switched too.
        String targetCharset = charsets.get(charset);
        if (!StringUtils2.isEmpty(targetCharset)) {
            this.charset = targetCharset;
            if (connector != null) {
                connector.setCharset(this.charset);
            }
        }
    }


    public String getCharset() {
        return charset;
    }

    public void setSize(int rows, int cols) {
        if (rows <= 0 || cols <= 0) return;
        // Clamps to at most 200 rows by 300 columns, e.g. setSize(250, 80) stores 200 rows and 80
        // columns; a non-positive value makes the whole call a no-op.
        rows = Math.min(rows, 200);
        cols = Math.min(cols, 300);
        // Nothing is sent or resized when the clamped size equals the stored one.
        if (this.rows != rows || this.cols != cols) {
            this.rows = rows;
            this.cols = cols;
            if (isConnected()) {
                addInstruction(new SizeCommand(rows, this.cols));
            }
            if( myTerminal != null )
                myTerminal.changeSize(rows, cols);
        }
    }


    public abstract TtyConnector createTtyConnector();

    /**
     * Translates one key event into bytes for the connector and does nothing unless connected. The
     * modifier mask uses 8 for Alt, 2 for Ctrl and 1 for Shift, so Ctrl+Shift gives 3.
     */
    @Override
    public void send(RDPKeyEvent e) throws ZentarioException {
        if (isConnected()) {
            int modifier = 0;
            // Alt
            if (e.isAltKey() || e.getKeyCode() == 18) {
                modifier |= 8;
            }
            // Ctrl
            if (e.isCtrlKey() || e.getKeyCode() == 17) {
                modifier |= 2;
                if (e.getKeyCode() == 221) {
                    e.setKeyChar((char) 29);//Ctrl+]
                } else if (e.getKeyCode() == 219) {
                    e.setKeyChar((char) 27);//Ctrl+[
                }
            }
            // Shift
            if (e.isShiftKey() || e.getKeyCode() == 16) {
                modifier |= 1;
            }
            // key typed
            if (e.getId() == 400)
                e.setKeyCode(0);
            // Enter becomes keyCode '\n' (10), which later marks the end of input. On Telnet
            // desktops the bytes are preset to a single newline, so key translation is skipped.
            if (e.getKeyCode() == 13) {
                e.setKeyCode('\n');
                if (env.getDeskType() == DesktopType.TELNET.getId()) {
                    e.setKeys(new byte[]{'\n'});
                }
            } else if (e.getKeyCode() == 186) {
                e.setKeyCode(59);
            } else if (e.getKeyCode() == 8){
                e.setKeyChar('\b');
            }

            KeyboardEvent event = new KeyboardEvent(e.getId(), System.currentTimeMillis(), modifier,
                    e.getKeyCode(), e.getKeyChar());
            // A positive result from the SSH keymap replaces the character carried by the terminal
            // event.
            byte kc = SshKeymap.lookupKey(e.getKeyCode(), modifier);
            if (kc > 0) {
                event.setKeyChar((char) kc);
            }
            if (e.getKeyCode() == 127 && e.getKeyChar() == 46) {
                e.setKeyChar('.');
            }
            //只处理输入命令操作
            if (event.getId() == 401) {
                byte[] keys = e.getKeys();
                // Preset bytes win; otherwise they are derived from the widget and charset. That
                // can yield null or an empty array, and then nothing is written.
                if(keys == null){
                    keys = geneTerminalKeyPressedByte(event);
                }
                if(keys != null && keys.length > 0){
                    // The end, cancel or position notification fires before the bytes are written;
                    // a first byte of 3 or 4 counts as cancel.
                    if (doCmdAudit(e, keys)) {
                        //判断当前的事件是否为回车、Ctrl+C或Ctrl+D
                        if(e.getKeyCode() == 10 || keys[0] == '\n'){
                            connector.fireInputEnd();
                        }else if(keys[0] == 3 || keys[0] == 4){
                            connector.fireInputCancel();
                        } else {
                            connector.fireInputPos();
                        }
                        // A write failure is logged and not rethrown, so the caller continues.
                        try {
                            connector.write(keys);
                        } catch (Exception e1) {
                            log.error("Error sending key to emulator", e1);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void sendStrWithKeyboard(String str) throws ZentarioException {
        if (!StringUtils2.isEmpty(str)) {
            int id = 0;
            for (int i = 0; i < str.length(); i++) {
                char c = str.charAt(i);
                if (c == '\n') {
                    send(new RDPKeyEvent(id++, 401, c, c, false, false, false));
                } else {
                    send(new RDPKeyEvent(id++, 401, 0, c, false, false, false));
                }
            }
        }
    }

    @Override
    public void send(KeyEvent e) throws ZentarioException {

    }

    // 将按键事件转换为发送给终端的字节
    private byte[] geneTerminalKeyPressedByte(KeyboardEvent event) {
        byte[] keys =null;
        int keyCode = event.getKeyCode();
        char keyChar = event.getKeyChar();
        if (keyCode == 27) {
            keyChar = (char) keyCode;
        }
        byte[] code = myTerminal.getCode(keyCode, event.getModifiers());
        if (code == null && keyChar == '\0')
            return keys;
        if (code != null)
            keys = code;
        else if ((keyChar & 0xff00) == 0) {
            keys = new byte[] { (byte) keyChar };
        } else {
            keys = new byte[0];
            try {
                keys = String.valueOf(keyChar).getBytes(getCharset());
            } catch (UnsupportedEncodingException ignored) {
            }
        }
        return keys;
    }

    @Override
    public void send(PointerEvent e) throws ZentarioException {

    }

    @Override
    public void setClipboard(String content) throws ZentarioException {

    }

    @Override
    public void reconnect() throws ZentarioException {
        // Reconnection always fails here, paired with needReconnect returning false.
        throw new UnsupportedOperationException("不支持此操作");
    }

    @Override
    public boolean needReconnect() {
        return false;
    }

    public BufferedImage captureScreen() throws IOException {
        return myTerminal.getTerminal().loadImage();
    }

    public Command getFullBufferInstruction() {
        return loadFullBuffer(Integer.MAX_VALUE);
    }

    @Override
    public Command getFullScreenInstruction() throws ZentarioException {
        return loadFullBuffer(Integer.MAX_VALUE);
    }

    /**
     * Both full-buffer getters pass Integer.MAX_VALUE here; the encoded buffer comes from the
     * widget's terminal.
     */
    public FullBufferCommand loadFullBuffer(int scrollOffset) {
        return myTerminal.getTerminal().encodeFullBuff();
    }


    public CursorCommand getCursor() {
        // Returns null before openSession has created the widget.
        return myTerminal != null ? myTerminal.getCursorCmd() : null;
    }

    /**
     * Hook for subclasses: returning false drops the keystroke before any input notification or
     * write. The default lets every key through.
     */
    protected boolean doCmdAudit(RDPKeyEvent event, byte[] keys) {
        return true;
    }
}
