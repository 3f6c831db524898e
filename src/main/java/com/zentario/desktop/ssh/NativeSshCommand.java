/*
 * Serves one interactive shell channel of the SSH server, bridging the connected client's terminal
 * either to a remote session reached through a native consumer or to a local text UI.
 * setChannelSession creates the pipe that receives all channel bytes and installs cleanup on
 * channel close, setOutputStream attaches the channel output to that pipe, and setSession must
 * supply a CloudServerSession, so all three must run before start. start wraps the pipe in a
 * CloudTerminal and, by the type of the session's request object, runs a SessionStarter, runs a
 * text UI, or closes at once with a message. A SessionStarter opens the session, waits for the
 * device, registers callbacks that write remote output to the terminal, and then runs a
 * TerminalInputLoop that turns keystrokes into key events for the remote side. Every shutdown goes
 * through requestLogin, whose guard lets only the first unforced call tear down, and which either
 * ends the channel or hands the terminal back to the text UI.
 */
package com.zentario.desktop.ssh;

import com.zentario.desktop.api.cache.NativeConsumerRegistrar;
import com.zentario.desktop.api.cache.SshKeyboardInteractiveListener;
import com.zentario.desktop.api.client.Client;
import com.zentario.desktop.api.client.RDPKeyEvent;
import com.zentario.desktop.api.client.RdpEventSender;
import com.zentario.desktop.api.constant.DesktopType;
import com.zentario.desktop.api.consumer.SSHNativeConsumer;
import com.zentario.desktop.api.exception.ZentarioException;
import com.zentario.desktop.api.exception.JumpServerException;
import com.zentario.desktop.api.handlers.DesktopHandlerFactory;
import com.zentario.desktop.api.service.JobPoolingService;
import com.zentario.desktop.api.sshd.md.KeyboardInteractiveInfo;
import com.zentario.desktop.api.vo.TransEnvironment;
import com.zentario.desktop.io.DuplexPipe;
import com.zentario.desktop.login.LoginService;
import com.zentario.desktop.login.ui.CloudTextUi;
import com.zentario.desktop.login.ui.ConsoleApp;
import com.zentario.desktop.model.BaseEntity;
import com.zentario.desktop.model.IndexedEnvironment;
import com.zentario.desktop.model.LabeledEntity;
import com.zentario.desktop.model.PostActionEntity;
import com.zentario.desktop.model.PostActionHolder;
import com.zentario.desktop.model.UserEntity;
import com.zentario.desktop.terminal.input.ByteSource;
import com.zentario.desktop.util.CharEncoder;
import com.zentario.desktop.util.IoUtils;
import com.zentario.desktop.util.JsonUtils;
import com.zentario.desktop.util.StringUtils2;
import com.google.common.collect.ImmutableMap;
import com.googlecode.lanterna.input.KeyStroke;
import com.googlecode.lanterna.input.KeyType;

import java.awt.event.KeyEvent;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.sshd.common.future.CloseFuture;
import org.apache.sshd.common.future.SshFutureListener;
import org.apache.sshd.server.ChannelSessionAware;
import org.apache.sshd.server.Environment;
import org.apache.sshd.server.ExitCallback;
import org.apache.sshd.server.SessionAware;
import org.apache.sshd.server.Signal;
import org.apache.sshd.server.SignalListener;
import org.apache.sshd.server.channel.ChannelSession;
import org.apache.sshd.server.channel.PipeDataReceiver;
import org.apache.sshd.server.command.Command;
import org.apache.sshd.server.session.ServerSession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NativeSshCommand implements LoginService, ChannelSessionAware, SessionAware, SignalListener, Command {

    private static final Logger LOG = LoggerFactory.getLogger(NativeSshCommand.class);

    /**
     * Shared by all instances and bumped once per start, so ids begin at 1; the id only labels the
     * pool jobs this command submits.
     */
    private static int sessionCounter = 1;

    private ChannelSession channel;
    private Environment environment;
    private InputStream inputStream;
    private OutputStream outputStream;
    /**
     * Duplex pipe between channel and terminal: the data receiver writes client bytes into it, the
     * terminal reads them from its read buffer, and its output side is the channel output set
     * later; the same pipe is handed to the native consumer.
     */
    private DuplexPipe clientStream;
    private ExitCallback exitCallback;
    private JobPoolingService jobPool;

    /**
     * Set in start when the client version string contains "putty" in any letter case; it makes an
     * unforced close run its teardown after a delay instead of at once.
     */
    private boolean puttyClient = false;
    private int sessionId = 0;

    private CloudTerminal terminal;
    private CloudServerSession serverSession;
    private NativeConsumerRegistrar nativeConsumer;
    private CloudTextUi cloudTextUi;
    private RdpEventSender rdpEventSender;
    private Client client;

    /**
     * Volatile because the input loop polls it on a pool thread while the close listener,
     * requestLogin and destroy clear it from other callers.
     */
    private volatile boolean running = true;
    /**
     * Future of the running TerminalInputLoop; requestLogin cancels it with interruption to stop
     * the loop's thread.
     */
    private Future sessionFuture = null;
    /**
     * When true, as by default, releaseResources closes only the terminal and streams and leaves
     * the channel and server session open; SessionCommandFactory sets it per command.
     */
    private boolean keepSession = true;

    /**
     * The UserEntity that launched the text UI; it is written back into the server session's
     * request after a session is opened or on reconnect, because createSession expects openSession
     * to leave an IndexedEnvironment in that slot.
     */
    private UserEntity textUiRequest = null;

    public NativeSshCommand(JobPoolingService jobPool) {
        this.jobPool = jobPool;
    }

    @Override
    public void setChannelSession(ChannelSession channel) {
        this.channel = channel;
        // On channel close, disconnect the backend client, stop the input loop, close the pipe and
        // release the terminal and streams.
        this.channel.addCloseFutureListener(new SshFutureListener<CloseFuture>() {
            @Override
            public void operationComplete(CloseFuture future) {
                onClose(future);
            }

            public void onClose(CloseFuture future) {
                if (client != null) {
                    client.disconnect(true);
                    client = null;
                }
                NativeSshCommand.this.running = false;
                IoUtils.close(clientStream);
                releaseResources();
            }
        });

        {
            // Created here with no output; setOutputStream attaches the channel output later, so
            // it must run after this method.
            clientStream = new DuplexPipe(null);
            // Every chunk from the client is appended to the pipe, and returning len reports all
            // bytes consumed so the channel window is adjusted at once.
            this.channel.setDataReceiver(new PipeDataReceiver(this.channel, this.channel.getLocalWindow()) {
                @Override
                public int data(ChannelSession channel, byte[] buf, int start, int len) throws IOException {
                    clientStream.write(buf, start, len);
                    return len;
                }
            });
        }
    }

    @Override
    public void start(Environment environment) throws IOException {
        this.sessionId = sessionCounter++;
        this.environment = environment;
        // The terminal reads client input from the pipe's buffer and writes UTF-8 output straight
        // to the channel output, so outputStream must already be set.
        terminal = new CloudTerminal(clientStream.getReadBuffer(), outputStream, StandardCharsets.UTF_8);
        // Initial size comes from the client's COLUMNS and LINES, falling back to 100 by 30.
        terminal.resize(getColumns(), getRows());

        String clientVersion = serverSession.getClientVersion();
        if (!StringUtils2.isEmpty(clientVersion)) {
            puttyClient = clientVersion.toLowerCase().indexOf("putty") != -1;
        }

        // Dispatch on the request stored in the server session; a request of any other type, or
        // null, starts nothing and only the resize listener below is added.
        BaseEntity object = serverSession.getRequest();
        // Auth request: the starter may first handle its post action before opening the session
        // named by the request.
        if (object instanceof PostActionEntity) {
            SessionStarter sessionStarter = new SessionStarter(((PostActionEntity) object).getName());
            sessionStarter.setAuthRequest((PostActionEntity) object);
            jobPool.execute("TryCreateSessionThread-" + this.sessionId, sessionStarter);
        } else if (object instanceof IndexedEnvironment) {
            // Direct target: the node URI names the session, with no auth step.
            String nodeUri = serverSession.getNodeUri();
            jobPool.execute("TryCreateSessionThread-" + this.sessionId, new SessionStarter(nodeUri));
        } else if (object instanceof UserEntity) {
            // Text UI mode: the user request is remembered so it can be put back into the server
            // session later.
            cloudTextUi = new CloudTextUi(this, terminal, (UserEntity) object);
            jobPool.execute("CloudTextUIThread-" + this.sessionId, cloudTextUi);
            textUiRequest = (UserEntity) object;
        } else if (object instanceof LabeledEntity) {
            // The label is shown as a closing message and no session is started.
            closeWithMessage(((LabeledEntity) object).getLabel());
        }

        // Registered whichever branch ran above, even after an immediate close.
        environment.addSignalListener(this, Signal.WINCH);
    }

    /**
     * Restarts after an approval: clears running and the close guard so a later close can act
     * again, restores the text UI request, and dispatches on the request read before that restore;
     * only auth requests and labels are handled here.
     */
    public void reconnect() {
        running = true;
        connectGuard.set(false);

        BaseEntity object = serverSession.getRequest();
        if (textUiRequest != null) {
            serverSession.setRequest(textUiRequest);
        }
        if (object instanceof PostActionEntity) {
            SessionStarter sessionStarter = new SessionStarter(((PostActionEntity) object).getName());
            sessionStarter.setAuthRequest((PostActionEntity) object);
            jobPool.execute("TryCreateSessionThread-" + this.sessionId, sessionStarter);
        } else if (object instanceof LabeledEntity) {
            closeWithMessage(((LabeledEntity) object).getLabel());
        }
    }

    /**
     * Runs on the job pool to open one backend session, and doubles as the listener that answers
     * keyboard-interactive prompts from the backend on this terminal.
     */
    private class SessionStarter implements SshKeyboardInteractiveListener, Runnable {
        private PostActionHolder authRequest;
        private String targetName;

        public SessionStarter(String targetName) {
            // Resetting here, on the constructing thread, lets a new attempt close again even if
            // an earlier attempt already set the guard.
            NativeSshCommand.this.running = true;
            connectGuard.set(false);
            this.targetName = targetName;
        }

        public void setAuthRequest(PostActionHolder authRequest) {
            this.authRequest = authRequest;
        }

        @Override
        public void onInteractive(String prompt, boolean echo, int promptIndex) {
            KeyboardInteractiveInfo info = new KeyboardInteractiveInfo(prompt, echo, promptIndex);
            KeyboardInteractiveDialog dialog = new KeyboardInteractiveDialog(terminal, info);
            String res = dialog.prompt();
            client.config(Client.ConfigParam.PROMPT_RESPONSE, new String[]{res});
        }

        private void createSession(Map<String, Object> authMap) {
            try {
                terminal.clearScreen();
                terminal.writeLine("Session Creating...");
                // Width and height go in first, so any same-named keys in authMap override them;
                // the copy into a HashMap keeps the map writable.
                Map<String, Object> params = new HashMap<>(ImmutableMap.of(
                        "width", getColumns(), "height", getRows()));
                if (authMap != null)
                    params.putAll(authMap);
                if (serverSession.getXAuthInfo() != null) {
                    params.put("xAuthInfo", JsonUtils.toJsonValue(serverSession.getXAuthInfo()));
                }

                // After this call the request slot is expected to hold an IndexedEnvironment for
                // the opened session; anything else fails below with an internal error message.
                serverSession.getSessionManager().openSession(targetName, params, serverSession);
                BaseEntity object = serverSession.getRequest();
                // The text UI request is put back only after the new request has been read, so
                // later text UI use sees its own user again.
                if (textUiRequest != null) {
                    serverSession.setRequest(textUiRequest);
                }
                if (object instanceof IndexedEnvironment) {
                    final IndexedEnvironment nativeRequest = (IndexedEnvironment) object;
                    // The registrar is found by the request's index; a null result is thrown as an
                    // exception and ends in the catch below as a close message.
                    nativeConsumer = DesktopHandlerFactory.getHandler().findNativeConsumerRegistrar(nativeRequest.getIndex());
                    if (nativeConsumer == null) {
                        throw new NullPointerException("找不到对应的会话实例");
                    }
                    nativeConsumer.tryInitForNativeClient();
                    client = nativeConsumer.getClient();

                    // The title, made of the environment title and user@host, is set after a fixed
                    // 1212 ms delay; any failure there is ignored.
                    jobPool.schedule(() -> {
                        try {
                            terminal.setTitle(StringUtils2.join(new String[]{
                                    nativeConsumer.getEnv().getTitle(),
                                    nativeConsumer.getEnv().getUserName() + "@" + nativeConsumer.getEnv().getHost()}));
                            terminal.flush();
                        } catch (Exception e) {
                        }
                    }, 1212L, TimeUnit.MILLISECONDS);

                    // Blocks this pool thread until the device connects; an empty result means
                    // success, anything else is the message shown on close.
                    String error = nativeConsumer.waitForDeviceConnected();
                    if (StringUtils2.isEmpty(error)) {
                        // Keyboard-interactive prompts are routed here only once connected, and
                        // the future is kept so requestLogin can cancel the loop.
                        nativeConsumer.registerKeyboardInteractiveListener(this);
                        // 启动 terminal 读取线程
                        sessionFuture = jobPool.submit("ZentarioSession-" + sessionId,
                                new TerminalInputLoop(nativeRequest));
                        return;
                    } else {
                        closeWithMessage(error);
                    }
                } else {
                    throw new RuntimeException("内部错误");
                }
            } catch (Throwable e) {
                // Any failure, including the two thrown above, closes with the exception message
                // joined to a fixed text.
                closeWithMessage(StringUtils2.join(new String[]{e.getMessage(), "获取验证信息失败"}));
            }
        }

        @Override
        public void run() {
            // With a post action, a ConsoleApp is built over this terminal and its callback either
            // opens the session with the result's extra map as auth parameters or closes with the
            // result's message; otherwise the session opens with no auth parameters.
            if (authRequest != null && authRequest.hasPostAction()) {
                new ConsoleApp(authRequest, NativeSshCommand.this, getTerminal(), result -> {
                    if (result.isSuccess()) {
                        createSession(result.getExtra());
                    } else {
                        closeWithMessage(result.getMessage());
                    }
                });
            } else {
                createSession(null);
            }
        }
    }

    /**
     * Close guard: the first requestLogin sets it and tears down; later unforced calls do nothing
     * until reconnect or a new SessionStarter clears it.
     */
    private AtomicBoolean connectGuard = new AtomicBoolean(false);

    /**
     * Unforced close, so it acts only if no close has run since the guard was last cleared.
     */
    public void closeWithMessage(String message) {
        requestLogin(message, false);
    }

    @Override
    public void requestLogin(String message, boolean force) {
        // Forced calls pass even when the guard is already set; unforced calls pass only when they
        // flip it from false to true.
        if (connectGuard.compareAndSet(false, true) || force) {
            try {
                // Cursor and colours are reset first so the message prints in plain style; a write
                // failure is only logged and teardown continues.
                terminal.setCursorVisible(true);
                terminal.resetColorAndSGR();
                if (!StringUtils2.isEmpty(message)) {
                    terminal.writeLine(message);
                }
            } catch (IOException e) {
                LOG.warn("failed to echo error message to client", e);
            }

            // The input loop is stopped both by flag and by interrupting its thread through the
            // future.
            this.running = false;
            if (sessionFuture != null && !sessionFuture.isCancelled() && !sessionFuture.isCancelled()) {
                sessionFuture.cancel(true);
            }

            // The default wait before teardown is one second; the two messages listed below set it
            // to zero, and a null or empty message keeps one second.
            long delay = 1;
            if (!StringUtils2.isEmpty(message)) {
                switch (message) {
                    case "用户取消了双因子认证":
                    case "用户在命令行终止了SSH连接":
                        delay = 0;
                        break;
                }
            }
            // Teardown: the registrar is taken into a local and the field cleared first so this
            // closes it at most once, then the backend client is dropped; with no text UI, or when
            // forced, the command exits and releases resources, otherwise the text UI resumes on
            // the same terminal; all errors are swallowed.
            Runnable destroy = () -> {
                try {
                    NativeConsumerRegistrar consumer = nativeConsumer;
                    nativeConsumer = null;
                    if (consumer != null) {
                        try {
                            consumer.close("Native Client Closed");
                        } catch (Throwable t) {
                        }
                    }
                    if (client != null) {
                        client.disconnect(true);
                        client = null;
                    }
                    if (cloudTextUi == null || force) {
                        exit();
                        releaseResources();
                    } else {
                        try {
                            // Keystrokes queued during the session are discarded so the resumed
                            // text UI does not read them.
                            while (terminal.pollInput() != null) {
                            }
                        } catch (Exception e) {
                        }
                        cloudTextUi.resume();
                    }
                } catch (Throwable e) {
                }
            };
            // Example: a PuTTY client closed with message "x" tears down one second later on the
            // pool; a forced call, or a client that is neither PuTTY nor in text UI mode, tears
            // down at once on the calling thread.
            if (puttyClient || cloudTextUi != null) {
                if (force) {
                    destroy.run();
                } else {
                    jobPool.schedule(destroy, delay, TimeUnit.SECONDS);
                }
            } else {
                destroy.run();
            }
        }
    }

    @Override
    public boolean checkApproval(Map params, Map context) throws JumpServerException {
        boolean approved = getServerSession().getSessionManager().approve(params, context, getServerSession());
        if (approved) {
            reconnect();
        }
        return approved;
    }

    @Override
    public DesktopType getDesktopType() {
        return DesktopType.SSH;
    }

    /**
     * Pool task that turns terminal keystrokes into key-press events for the backend until running
     * is cleared or reading fails, and always requests a close on exit.
     */
    private class TerminalInputLoop implements Callable {
        private IndexedEnvironment nativeRequest;
        /**
         * Sequence number given to each event, starting at 0 for each loop.
         */
        private int keyEventCounter = 0;

        public TerminalInputLoop(IndexedEnvironment nativeRequest) {
            this.nativeRequest = nativeRequest;
        }

        private void setupNativeConsumer() throws IOException {
            // The backend gets rows before columns, the reverse of the terminal's resize order.
            client.config(Client.ConfigParam.SSH_SIZE, new String[]{String.valueOf(getRows()), String.valueOf(getColumns())});

            // Callbacks the backend uses: its output is written to the terminal, its disconnect
            // closes this command with a message, and its event sender is stored for the loop
            // below to send keys through.
            nativeConsumer.registerNativeConsumer(new SSHNativeConsumer() {
                @Override
                public DuplexPipe getClientStream() {
                    return clientStream;
                }

                @Override
                public void setRdpEventSender(RdpEventSender rdpEventSender) {
                    NativeSshCommand.this.rdpEventSender = rdpEventSender;
                }

                @Override
                public void disconnect(String s) {
                    closeWithMessage(StringUtils2.join(new String[]{s, "服务器断开连接"}));
                }

                @Override
                public TransEnvironment getEnv() {
                    return TerminalInputLoop.this.nativeRequest.getEnvironment();
                }

                @Override
                public void onReadSSHChar(char[] chars, int off, int len) throws IOException {
                    if (len > 0) {
                        // Characters are encoded as UTF-8 and flushed per call; zero-length calls
                        // write nothing.
                        byte[] bytes = CharEncoder.encode(StandardCharsets.UTF_8, chars, off, len);
                        terminal.writeToTerminal(bytes);
                        terminal.flush();
                    }
                }

                @Override
                public void addInstruction(com.zentario.desktop.api.cmd.Command instruction) {
                    try {
                        terminal.applyInstruction(instruction);
                    } catch (IOException e) {
                        // Wrapped unchecked because the callback signature declares no
                        // IOException.
                        throw new ZentarioException(e);
                    }
                }
            });
        }

        @Override
        public Object call() {
            try {
                // Clear the screen and home the cursor before the backend starts drawing.
                terminal.clearScreen();
                terminal.setCursorPosition(0, 0);

                setupNativeConsumer();

                while (running) {
                    KeyStroke keyStroke = null;
                    keyStroke = terminal.readInput();
                    if (keyStroke != null) {
                        int code = 0;
                        char ch = 0;
                        boolean shiftDown = keyStroke.isShiftDown();

                        if (keyStroke.getCharacter() != null) {
                            ch = keyStroke.getCharacter();
                            // The key code is derived from the character with the AWT extended key
                            // code lookup.
                            code = KeyEvent.getExtendedKeyCodeForChar(ch);

                            if (keyStroke.getKeyType() != KeyType.Character && keyStroke.getKeyType() != KeyType.Tab) {
                                if (ch == '\n') {
                                    int enterKey = 1;
                                }
                            } else if (Character.isUpperCase(ch)) {
                                shiftDown = true;
                            }
                        } else {
                            // Without a character, only the listed navigation keys get a VK code;
                            // any other key type is sent with code 0 and character 0.
                            KeyType keyCode = keyStroke.getKeyType();
                            switch (keyCode) {
                                case Escape:
                                    code = KeyEvent.VK_ESCAPE;
                                    break;
                                case ArrowUp:
                                    code = KeyEvent.VK_UP;
                                    break;
                                case ArrowDown:
                                    code = KeyEvent.VK_DOWN;
                                    break;
                                case ArrowLeft:
                                    code = KeyEvent.VK_LEFT;
                                    break;
                                case ArrowRight:
                                    code = KeyEvent.VK_RIGHT;
                                    break;
                                case PageUp:
                                    code = KeyEvent.VK_PAGE_UP;
                                    break;
                                case PageDown:
                                    code = KeyEvent.VK_PAGE_DOWN;
                                    break;
                                case Insert:
                                    code = KeyEvent.VK_INSERT;
                                    break;
                            }
                        }
                        // Only KEY_PRESSED events are produced; no release event follows.
                        RDPKeyEvent event = new RDPKeyEvent(keyEventCounter++,
                                KeyEvent.KEY_PRESSED, code, ch, keyStroke.isAltDown(), keyStroke.isCtrlDown(), shiftDown);
                        // Strokes that kept their raw input bytes pass them along too, so the
                        // backend receives the original byte sequence.
                        if (keyStroke instanceof ByteSource) {
                            byte[] bytes = ((ByteSource) keyStroke).getBytes();
                            if (bytes != null) {
                                event.setKeys(bytes);
                            }
                        }
                        rdpEventSender.sendRdpKeyEvent(event);
                    }
                }
            } catch (InterruptedIOException e) {
            } catch (Throwable e) {
                running = false;
                LOG.error("error when processing ssh", e);
            } finally {
                // Any close since the guard was last cleared makes this call do nothing.
                closeWithMessage(null);

                try {
                    // The registrar may still be set when the close above did nothing or scheduled
                    // its teardown for later, so it is closed here directly.
                    if (nativeConsumer != null) {
                        nativeConsumer.close("Native Client Closed");
                    }
                } catch (Throwable t) {
                    //DO NOT LOG
                }
            }
            return null;
        }
    }

    @Override
    public void signal(Signal signal) {
        // Only window change is handled: the terminal, the backend and the text UI are each
        // resized from the updated environment; other signals are ignored.
        switch (signal) {
            case WINCH:
                terminal.resize(getColumns(), getRows());
                if (client != null) {
                    client.config(Client.ConfigParam.SSH_SIZE, new String[]{String.valueOf(getRows()), String.valueOf(getColumns())});
                }
                if (cloudTextUi != null) {
                    cloudTextUi.resize(getRows(), getColumns());
                }
                break;
            default:
                break;
        }
    }

    /**
     * Closes the terminal and streams; the channel and server session are closed only when
     * keepSession is false, and the text UI is disposed if one was made.
     */
    private void releaseResources() {
        IoUtils.close(terminal);
        IoUtils.close((Closeable) inputStream);
        IoUtils.close(outputStream);
        if (!keepSession) {
            IoUtils.close(channel);
            IoUtils.close(serverSession);
        }
        if (cloudTextUi != null) {
            cloudTextUi.dispose();
        }
    }

    public int getRows() {
        // Reads LINES from the client environment, e.g. "40" gives 40 and an absent value gives
        // 30; a non-numeric value throws NumberFormatException, and the method works only after
        // start has set environment.
        String lines = this.environment.getEnv().get(Environment.ENV_LINES);
        return lines != null ? Integer.parseInt(lines) : 30;
    }

    public int getColumns() {
        // Same as getRows but for COLUMNS, defaulting to 100.
        String lines = this.environment.getEnv().get(Environment.ENV_COLUMNS);
        return lines != null ? Integer.parseInt(lines) : 100;
    }

    @Override
    public String getName() {
        return getServerSession().getClientVersion();
    }

    @Override
    public String getDescription() {
        // Returns the client's IP as text; the client address must be an InetSocketAddress or the
        // cast fails.
        return ((InetSocketAddress) getServerSession().getClientAddress()).getAddress().getHostAddress();
    }

    @Override
    public void setInputStream(InputStream inputStream) {
        this.inputStream = inputStream;
    }

    @Override
    public void setOutputStream(OutputStream outputStream) {
        this.outputStream = outputStream;
        // Relies on clientStream from setChannelSession, so the channel must be set first.
        this.clientStream.setOutput(outputStream);
    }

    @Override
    public void setErrorStream(OutputStream outputStream) {
    }

    @Override
    public void setExitCallback(ExitCallback exitCallback) {
        this.exitCallback = exitCallback;
    }

    protected void exit() {
        // Always reports exit status 0, and needs setExitCallback to have run.
        exitCallback.onExit(0);
    }

    @Override
    public void setSession(ServerSession serverSession) {
        // The session must be a CloudServerSession, or this cast throws ClassCastException.
        this.serverSession = (CloudServerSession) serverSession;
    }

    public CloudServerSession getServerSession() {
        return this.serverSession;
    }

    @Override
    public void destroy() throws Exception {
        // Only clears the loop flag; the rest of the cleanup happens through the close listener or
        // requestLogin.
        setRunning(false);
    }

    public void setRunning(boolean running) {
        this.running = running;
    }

    public CloudTerminal getTerminal() {
        return terminal;
    }

    public void setKeepSession(boolean keepSession) {
        this.keepSession = keepSession;
    }
}
