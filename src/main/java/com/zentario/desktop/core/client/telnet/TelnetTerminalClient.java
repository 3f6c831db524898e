/*
 * Runs a telnet session as a terminal client. The constructor takes the host, proxy, charset,
 * login prompts and a clamped screen size from the environment, and createTtyConnector supplies
 * the connector that dials the server. Output commands pass through addInstruction into a bounded
 * queue that nextInstruction drains, and each one is also checked against the next configured
 * login prompt so that its answer can be typed automatically. The inner connector owns the
 * commons-net client, keeps reads apart from each other and writes apart from each other, and
 * reports size changes through a NAWS option handler. Once disconnect sets its flag,
 * addInstruction drops every new command.
 */
package com.zentario.desktop.core.client.telnet;

import com.zentario.desktop.filetransfer.zmodem.CharsetReader;
import com.zentario.desktop.auth.PasswordAuthenticator;
import com.zentario.desktop.command.SizeCommand;
import com.zentario.desktop.command.StatementCommand;
import com.zentario.desktop.command.StringCommand;
import com.zentario.desktop.task.pool.TaskScheduler;
import com.zentario.desktop.util.StringUtils2;
import com.zentario.desktop.api.client.Client;
import com.zentario.desktop.api.cmd.Command;
import com.zentario.desktop.api.exception.ZentarioException;
import com.zentario.desktop.api.vo.TransEnvironment;
import com.jediterm.terminal.TtyConnector;
import com.jediterm.terminal.ui.AbstractTerminalClient;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Authenticator;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.commons.net.telnet.EchoOptionHandler;
import org.apache.commons.net.telnet.SuppressGAOptionHandler;
import org.apache.commons.net.telnet.TelnetOptionHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TelnetTerminalClient extends AbstractTerminalClient {
    private static final Logger logger = LoggerFactory.getLogger(TelnetTerminalClient.class);
    protected boolean disconnected = false;
    /**
     * Holds up to 1000 pending commands; put blocks the producer while the queue is full.
     */
    private BlockingQueue<Command> instructions = new ArrayBlockingQueue<Command>(1000);
    /**
     * Last index stamped on a command; it advances even for commands dropped after disconnect.
     */
    private long instructionIndex = 0;

    /**
     * Used when parseScreen finds no resolution in the environment.
     */
    protected int defaultRows = 30;
    protected int defaultCols = 100;

    /**
     * True while configured login prompts remain unanswered; cleared when the last one is answered
     * or by a 15-second timer after connecting.
     */
    private boolean loginParamsPending = false;
    private List<Map> telnetParameters = null;
    /**
     * Index of the last answered prompt; -1 means none yet, so the prompt to match next is
     * telnetParameters[loginParamIndex + 1].
     */
    private int loginParamIndex = -1;

    public TelnetTerminalClient(TransEnvironment environment) {
        this.env = environment;
        this.host = env.getHost();
        this.port = env.getPort();

        this.proxyHost = env.getProxyHost();
        proxyPort = env.getProxyPortAsInt();
        // Proxy credentials are kept only when both the user name and the password are non-empty.
        if (!StringUtils2.isAnyEmpty(new String[]{env.getProxyUserName(), env.getProxyPassword()})) {
            proxyUserName = env.getProxyUserName();
            proxyPassword = env.getProxyPassword();
        }

        this.setCharset(env.getCharset());

        loginParamsPending = env.getTelnetParameters() != null && env.getTelnetParameters().size() > 0;
        if (loginParamsPending)
            telnetParameters = env.getTelnetParameters();

        // parseScreen returns columns first, then rows.
        int[] p = parseScreen(env.getScreenResolution());
        int r, c;
        if (p != null) {
            c = p[0];
            r = p[1];
        } else {
            r = this.defaultRows;
            c = this.defaultCols;
        }

        // Zero falls back to 24 rows or 80 columns before the minimum checks; sizes are then
        // clamped to 10-200 rows and 30-300 columns, so 5 rows become 10 and 400 columns become
        // 300.
        if (r == 0) r = 24;
        if (c == 0) c = 80;
        if (r < 10) r = 10;
        if (c < 30) c = 30;

        if (r > 200) r = 200;
        if (c > 300) c = 300;
        if (this.rows != r || this.cols != c) {
            rows = r;
            cols = c;
        }
    }

    @Override
    public void connect() throws ZentarioException {
        openSession();
    }

    @Override
    public void disconnect(boolean graceful) throws ZentarioException {
        fireStatusChanged(1, "disconnect");
        // Setting the flag before clearing makes addInstruction drop commands that arrive while
        // the queue empties.
        disconnected = true;
        instructions.clear();
        if (myTerminal != null) {
            myTerminal.close();
        }
    }

    @Override
    public List<Command> loadCache() {
        List<Command> cache = new ArrayList<Command>();
        // The snapshot has a fixed order: the charset statement, the full screen buffer, then the
        // cursor.
        cache.add(new StatementCommand("charset=" + charset));
        cache.add(this.getFullBufferInstruction());
        cache.add(this.getCursor());
        return cache;
    }

    @Override
    public TtyConnector createTtyConnector() {
        return new TelnetConnector();
    }

    @Override
    public Command nextInstruction(boolean waiting) throws ZentarioException {
        try {
            // A waiting poll gives up after 200 ms; both forms return null on an empty queue, and
            // an interrupt also yields null.
            if (waiting)
                return instructions.poll(200, TimeUnit.MILLISECONDS);
            else
                return instructions.poll();
        } catch (InterruptedException e) {
            return null;
        }
    }


    @Override
    public void addInstruction(Command instruction) {
        try {
            instruction.setIndex(++instructionIndex);
            if (disconnected) return;
            instructions.put(instruction);
            // Prompt matching runs after queueing, so the command is queued whether or not it
            // triggers an answer.
            sendLoginParameter(instruction);
        } catch (InterruptedException e) {
        }
    }

    /**
     * Answers the next configured login prompt with its value once the prompt
     * text shows up in the output.
     */
    private void sendLoginParameter(Command instruction) {
        // Only text commands are matched, and only against the next unanswered prompt, by a
        // case-insensitive substring test.
        if (loginParamsPending)
            if (instruction instanceof StringCommand) {
                StringCommand strCommand = (StringCommand) instruction;
                String key = String.valueOf(telnetParameters.get((loginParamIndex + 1)).get("key"))
                        .toLowerCase();
                String value = String
                        .valueOf(telnetParameters.get((loginParamIndex + 1)).get("value"));
                if (strCommand.getText().toLowerCase().indexOf(key) != -1) {
                    try {

                        // Escapes typed as literal backslash sequences become real newlines. The
                        // combined \n\r pair is replaced first so that it yields one newline
                        // rather than two. For example, a value typed as admin\r is sent as admin
                        // followed by a newline.
                        value = value.replaceAll("\\\\n\\\\r", "\n");
                        value = value.replaceAll("\\\\n", "\n");
                        value = value.replaceAll("\\\\r", "\n");
                        // A newline is added when missing, so each answer is sent as a complete
                        // line.
                        if (!value.endsWith("\n"))
                            this.connector.write(value + "\n");
                        else
                            this.connector.write(value);

                        // Advances only after a successful write; a failed write leaves the same
                        // prompt to be matched again.
                        loginParamIndex++;
                    } catch (IOException e) {
                        logger.error("can not write login parameter: " + key, e);
                    }
                }

                // Matching stops once the last configured prompt has been answered.
                if (loginParamIndex == telnetParameters.size() - 1)
                    loginParamsPending = false;
            }
    }

    @Override
    public BufferedImage loadScreenShot() {
        try {
            // Returns null when the image cannot be loaded.
            return this.myTerminal.getTerminal().loadImage();
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Connector that joins the terminal widget to the commons-net telnet client. Writes are
     * skipped while output is null, which is the case before init and after a successful close.
     */
    private class TelnetConnector implements TtyConnector {
        private InputStream input = null;
        private OutputStream output = null;
        private CharsetReader reader;
        private Object readLock = new Object();
        private Object writeLock = new Object();
        private VtTelnetClient telnet = null;
        private NawsOptionHandler nawsHandler = new NawsOptionHandler(true, true, true, true);

        @Override
        public boolean init() {
            boolean result = false;
            try {
                telnet = new VtTelnetClient("VT100");
                telnet.setConnectTimeout(10000);
                // Disables the library's background reader thread, so incoming data is read on
                // whichever thread reads the input stream.
                telnet.setReaderThread(false);
                // All four flags are true: request the option locally and remotely, and accept
                // either side's request.
                telnet.addOptionHandler(new EchoOptionHandler(true, true, true, true));
                telnet.addOptionHandler(new SuppressGAOptionHandler(true, true, true, true));
                // The same handler instance gives resize the new size.
                telnet.addOptionHandler(nawsHandler);
                telnet.setCharset(Charset.forName(charset));
                // A SOCKS proxy is used only when a host and a positive port are both set.
                if (!StringUtils2.isEmpty(proxyHost) && proxyPort > 0) {
                    Proxy proxy = null;
                    if (!StringUtils2.isAnyEmpty(new String[]{proxyUserName, proxyPassword})) {
                        PasswordAuthenticator authenticator = PasswordAuthenticator.getInstance();
                        // Installs a JVM-wide default Authenticator that holds the proxy
                        // credentials.
                        Authenticator.setDefault(authenticator);
                        authenticator.setCredentials(proxyUserName, proxyPassword);
                    }
                    proxy = new Proxy(Proxy.Type.SOCKS,
                            new InetSocketAddress(InetAddress.getByName(proxyHost),proxyPort));
                    telnet.setProxy(proxy);
                }

                telnet.connect(host, port);
                // Input is buffered and decoded by CharsetReader in the session charset.
                input = new BufferedInputStream(telnet.getInputStream());
                output = telnet.getOutputStream();
                reader = new CharsetReader(input, charset);
                // The configured size goes out both as a queued command and to the local terminal
                // before status 0 is reported.
                addInstruction(new SizeCommand(rows, cols));
                myTerminal.changeSize(rows, cols);
                fireStatusChanged(0, "");

                // login parameters timeout scheduler
                if (loginParamsPending) {
                    // After 15 seconds, automatic login answering stops even if prompts remain.
                    TaskScheduler.getInstance().schedule(new Runnable() {
                        @Override
                        public void run() {
                            loginParamsPending = false;
                        }
                    }, 15, TimeUnit.SECONDS);
                }
                result = true;
            } catch (Throwable t) {
                logger.error("Error opening telnet port", t);
                reportError("[102]连接失败，目标端口可能未开放");
            }
            return result;
        }

        @Override
        public void close() {
            // Reported first, so through reportError an error recorded earlier keeps its message.
            reportError("连接已断开");

            if (telnet != null) {
                try {
                    telnet.disconnect();
                    // Clearing output makes later writes do nothing.
                    input = null;
                    output = null;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void resize(Dimension termWinSize, Dimension pixelSize) {
            // The NAWS option stays on; the new size goes to the server as its subnegotiation
            // (re-registering the handler sent WONT and no new size).
            try {
                // Sends the outer client's current columns and rows; the dimension arguments are
                // not read.
                telnet.sendSubnegotiation(nawsHandler.startSubnegotiationLocal());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public String getName() {
            return "Telnet-" + env.getSessionId();
        }

        public int read(char[] buf, int offset, int length) throws IOException {
            int result;
            // Reads and writes use separate locks, so one reader and one writer can run at the
            // same time.
            synchronized (readLock) {
                result = reader.read(buf, offset, length);
            }
            return result;
        }

        public void write(byte[] bytes) throws IOException {
            if (output != null) {
                synchronized (writeLock) {
                    output.write(bytes);
                    // Flushed after each write so that input reaches the server at once.
                    output.flush();
                }
            }
        }

        public void write(String string) throws IOException {
            // Encoded with the session charset name held by the outer client.
            write(string.getBytes(charset));
        }

        public void setCharset(String nc) {
            // Before init there is no reader, and the call does nothing.
            if (reader != null) {
                reader.setCharset(nc);
                telnet.setCharset(Charset.forName(nc));
            }
        }

        public void fireNewCommand(Command command) {
            if (command != null)
                addInstruction(command);
        }

        @Override
        public void logOffClose() {
        }

        @Override
        public void fireInputPos() {
        }

        @Override
        public void fireInputEnd() {
        }

        @Override
        public void fireInputCancel() {
        }
    }

    @Override
    public void config(Client.ConfigParam targetParam, String[] params) {
        switch (targetParam) {
            case SSH_CHARSET:
                // params[0] holds the charset name; SSH_SIZE expects two integers, and a
                // non-numeric value throws NumberFormatException.
                setCharset(params[0]);
                break;
            case SSH_SIZE:
                setSize(Integer.parseInt(params[0]), Integer.parseInt(params[1]));
                break;
            default:
                break;
        }
    }

    private void reportError(String message) {
        // Reports only the first error: nothing fires once error code 1 or a message is already
        // recorded.
        if (getErrorCode() != 1 && StringUtils2.isEmpty(getErrorMsg()))
            fireStatusChanged(1, message);
    }

    @Override
    public int getWidth() {
        return cols;
    }

    @Override
    public int getHeight() {
        return rows;
    }

    /**
     * Window-size option handler that reads the outer client's columns and rows each time it
     * builds the size bytes.
     */
    private class NawsOptionHandler extends TelnetOptionHandler {

        public NawsOptionHandler(boolean answer, boolean offer, boolean doFlag, boolean wontFlag) {
            super(org.apache.commons.net.telnet.TelnetOption.WINDOW_SIZE, answer, offer, doFlag, wontFlag);
        }

        /**
         * Encodes width and height as NAWS subnegotiation bytes, doubling any 0xff byte.
         */
        public int[] startSubnegotiationLocal() {
            int i, j, n;
            // Width goes in the top 16 bits and height in the low 16, so 100 columns by 30 rows
            // give 0x0064001E.
            int sb[], xy = TelnetTerminalClient.this.getWidth() * 0x10000 + TelnetTerminalClient.this.getHeight();

            // Five slots hold the option code and four size bytes, plus one more slot for each
            // byte equal to 0xff that must be doubled.
            n = 5;
            if (TelnetTerminalClient.this.getWidth() % 256 == 0xff)
                n++;
            if (TelnetTerminalClient.this.getWidth() / 256 == 0xff)
                n++;
            if (TelnetTerminalClient.this.getHeight() % 256 == 0xff)
                n++;
            if (TelnetTerminalClient.this.getHeight() / 256 == 0xff)
                n++;

            sb = new int[n];

            sb[0] = org.apache.commons.net.telnet.TelnetOption.WINDOW_SIZE;
            // j steps through 24, 16, 8 and 0 across the four bytes, and a 0xff byte also fills
            // the next slot. For example, 255 columns produce 0x00, 0xFF, 0xFF and then the two
            // height bytes, in a six-slot array.
            for (i = 1, j = 24; i < n; i++, j -= 8) {
                sb[i] = (xy & (0xff << j)) >>> j;
                if (sb[i] == 0xff)
                    sb[++i] = 0xff;
            }
            return sb;
        }
    }
}
