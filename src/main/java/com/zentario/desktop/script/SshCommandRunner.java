/*
 * Runs a user script on a remote host over SSH and streams its output back as queued message
 * commands. The constructor copies connection, auth, su and script settings from a
 * TransEnvironment. connect opens the session and exec channel, and uploads the script over SFTP
 * to a temporary file unless the server reports OpenSSH for Windows; it then starts the command
 * and hands monitoring to the task pool. monitorExecution runs two OutputReader tasks that turn
 * stdout and stderr lines into 'P' messages and waits up to maxExecuteSeconds on the stdout one;
 * it then deletes the script and queues an 'E' message with the exit status. Progress and errors
 * go through fireStatusChanged: 0 when started, 1 for errors and 10 when finished.
 */
package com.zentario.desktop.script;

import com.zentario.desktop.command.MessageCommand;
import com.zentario.desktop.filetransfer.zmodem.SshSessionFactory;
import com.zentario.desktop.task.pool.TaskScheduler;
import com.zentario.desktop.util.IoUtils;
import com.zentario.desktop.util.StringUtils2;
import com.zentario.desktop.api.client.ssh.AuthMethod;
import com.zentario.desktop.api.cmd.Command;
import com.zentario.desktop.api.exception.ZentarioException;
import com.zentario.desktop.api.service.JobPoolingService;
import com.zentario.desktop.api.vo.TransEnvironment;
import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.ProxySOCKS5;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;
import com.jcraft.jsch.UserInfo;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SshCommandRunner extends CommandQueueSession {

    private static final Logger logger = LoggerFactory.getLogger(SshCommandRunner.class);

    /**
     * Supplies the two random longs in each remote script name, so runs started in the same
     * millisecond still get distinct paths.
     */
    private static final SecureRandom scriptNameRandom = new SecureRandom();

    /**
     * Maps commandLanguage to the interpreter command placed before the script path; a language
     * not listed here has no interpreter unless the script starts with its own shebang line.
     */
    private static Map<String, String> interpreters = new HashMap<String, String>() {{
        put("shell", "/usr/bin/env bash");
        put("python", "/usr/bin/env python");
        put("perl", "/usr/bin/env perl");
        put("node", "/usr/bin/env node");
    }};
    /**
     * Matched as substrings of JSch exception messages in connect to tell an authentication
     * failure from other errors.
     */
    public static String authFailMessage = "Auth fail";
    public static String authCancelMessage = "Auth cancel";

    private String proxyUser = "anyuser";
    private String proxyPassword = "anypassword";

    private String host = null;
    private int port;
    private String proxyHost;
    private int proxyPort;

    /**
     * Compared with AuthMethod.PASSWORD's id; any other value means key authentication, both for
     * the stored credentials and for the session opened.
     */
    protected int authType;
    protected String userName = null;
    protected String password = null;
    protected String privateKey = null;
    protected String keyFilePass = null;
    private String charset;

    private String suUser = null;
    private String suCommand = null;
    private String suPassword = null;

    /**
     * When false, prepareScript prepends a SIGHUP trap to scripts for sh-family interpreters.
     */
    private boolean tty;

    private String parameter;
    private String command;
    private String commandLanguage;
    private int maxExecuteSeconds;

    private Session session;
    /**
     * Exit status sent in the final 'E' message: -2 until set and also on timeout, -1 when an
     * output reader fails, 127 for an unknown script type, otherwise the remote command's status.
     */
    private int exitStatus = -2;
    private InputStream stdout;
    private InputStream stderr;
    private OutputStream stdin;
    private String screenResolution;
    /**
     * Set by prepareScript; monitorExecution deletes this file when it ends.
     */
    private String remoteScriptPath = null;
    /**
     * Once true, disconnect does nothing more and addInstruction drops every command.
     */
    protected boolean disconnected = false;
    private ChannelExec execChannel;
    private ChannelSftp sftpChannel;

    public SshCommandRunner(TransEnvironment environment) {
        this.host = environment.getHost();
        this.port = environment.getPort();
        this.proxyHost = environment.getProxyHost();
        this.proxyPort = environment.getProxyPortAsInt();
        this.command = environment.getCommand();
        this.commandLanguage = environment.getCommandLanguage();
        this.parameter = environment.getParameter();
        this.maxExecuteSeconds = environment.getMaxExecuteSeconds();

        // The default proxy credentials are replaced only when both the user name and the password
        // are non-empty.
        if (!StringUtils2.isAnyEmpty(new String[]{environment.getProxyUserName(), environment.getProxyPassword()})) {
            this.proxyUser = environment.getProxyUserName();
            this.proxyPassword = environment.getProxyPassword();
        }

        this.screenResolution = environment.getScreenResolution();
        this.charset = environment.getCharset();
        this.tty = environment.isTty();

        // A non-empty entry for this charset in the inherited charsets map replaces the configured
        // name; otherwise the name is kept as given.
        String s = charsets.get(charset);
        if (!StringUtils2.isEmpty((CharSequence) s)) {
            this.charset = s;
        }

        this.authType = environment.getAuthType();
        this.userName = environment.getUserName();
        // Only one credential set is stored: the password for password auth, else the private key
        // and its passphrase.
        if (this.authType == AuthMethod.PASSWORD.getId()) {
            this.password = environment.getPassword();
        } else {
            this.privateKey = environment.getPrivateKey();
            this.keyFilePass = environment.getKeyFilePass();
        }

        this.suUser = environment.getSuUser();
        this.suCommand = environment.getSuCommand();
        this.suPassword = environment.getSuPassword();
    }

    @Override
    public void disconnect(boolean rebuildTerminal) throws ZentarioException {
        // The flag makes repeated calls do nothing and stops further commands from being queued.
        if (!disconnected) {
            disconnected = true;
            commandQueue.clear();

            IoUtils.closeQuietly((Closeable) stdout);
            IoUtils.closeQuietly((Closeable) stderr);
            IoUtils.closeQuietly(stdin);

            if (session != null) {
                session.disconnect();
                execChannel.disconnect();
                // no sftp channel is opened for Windows servers
                if (sftpChannel != null) {
                    sftpChannel.disconnect();
                }
                session = null;
                execChannel = null;
            }
        }
    }

    @Override
    public void addInstruction(Command cmd) {
        // An interrupted put drops the command; after disconnect, commands are dropped without
        // being queued.
        try {
            if (!disconnected) {
                commandQueue.put(cmd);
            }
        } catch (InterruptedException e) {
        }
    }

    /**
     * Uploads the script to a temporary file on the remote host and returns the command line that runs it.
     */
    private String prepareScript() throws SftpException, JSchException, ZentarioException {
        // The language map gives the default interpreter, and a first line such as
        // "#!/usr/bin/python3" overrides it with "/usr/bin/python3". A script with no newline
        // keeps the default, because the header is read only up to the first line break.
        String interpreter = interpreters.get(commandLanguage);
        int pos = command.indexOf('\n');
        if (pos != -1) {
            String header = command.substring(0, pos);
            if (header.startsWith("#!/") && header.length() > 3) {
                interpreter = header.substring(2);
            }
        }

        if (interpreter == null) {
            // Records exit status 127 before the exception ends connect.
            exitStatus = 127;
            throw new ZentarioException("未知的脚本类型：" + commandLanguage);
        }

        // The name joins the current time in hex with two random longs in hex, so separate runs do
        // not share a file in /tmp.
        remoteScriptPath = "/tmp/zentario_script_" + Long.toHexString(System.currentTimeMillis())
                + "_" + Long.toHexString(scriptNameRandom.nextLong()) + Long.toHexString(scriptNameRandom.nextLong());
        // Connected here, after connect has opened it on the session; it stays connected so
        // monitorExecution can remove the file.
        sftpChannel.connect();
        try {
            // Without a tty, a script gets a first line that ignores SIGHUP when its interpreter
            // ends in "sh", optionally followed by arguments. "/usr/bin/env bash" matches and
            // "/usr/bin/env python" does not. Any shebang then becomes the second line, which the
            // shell reads as a comment.
            if (!tty && interpreter.matches(".*sh(\\s.*)?")) {
                command = "trap \"\" SIGHUP\n" + command;
            }
            // Encoded in the session charset; an unknown charset name surfaces as a
            // ZentarioException, and 0755 below is an octal literal giving the owner read, write
            // and execute, and others read and execute.
            sftpChannel.put(new ByteArrayInputStream(command.getBytes(charset)), remoteScriptPath);
            sftpChannel.chmod(0755, remoteScriptPath);
        } catch (UnsupportedEncodingException e) {
            throw new ZentarioException("不存在的字符编码");
        }

        // For example "/usr/bin/env bash /tmp/zentario_script_..." followed by the parameter
        // string, unquoted, if one is set.
        String executeScript = interpreter + " " + remoteScriptPath;
        if (!StringUtils2.isEmpty((CharSequence) parameter)) {
            executeScript += " " + parameter;
        }
        return executeScript;
    }

    @Override
    public void connect() throws ZentarioException {
        try {
            session = createSession();

            execChannel = (ChannelExec) session.openChannel("exec");
            // Only the exact name "GBK" selects the zh_CN.GBK locale; every other charset gets
            // en_US.UTF-8.
            if ("GBK".equals(charset)) {
                execChannel.setEnv("LC_ALL", "zh_CN.GBK");
            }
            else {
                execChannel.setEnv("LC_ALL", "en_US.UTF-8");
            }

            // A null server version becomes "", so the check below treats that server as
            // non-Windows.
            String version = StringUtils2.firstNonNull(new String[]{session.getServerVersion(), ""});
            if (version.indexOf("OpenSSH_for_Windows") == -1) {
                // su is used only when both suUser and suCommand are non-empty.
                boolean sudoAction = !StringUtils2.isAnyEmpty(new String[]{suUser, suCommand});
                // Columns come from the first value parseScreen returns and fall back to 80 when
                // it returns null or an empty array.
                int[] sizes = parseScreen(screenResolution);
                int columns = 80;
                if (sizes != null && sizes.length > 0) {
                    columns = sizes[0];
                }

                execChannel.setPty(true);
                execChannel.setPtyType("ansi", columns, 64, 640, 480 * 100);
                // The SFTP channel is opened only on this branch, which is why disconnect and
                // monitorExecution check it for null.
                sftpChannel = (ChannelSftp) session.openChannel("sftp");

                String scriptCommand = prepareScript();
                if (sudoAction) {
                    // Example: "su - admin -c \"/usr/bin/env bash /tmp/zentario_script_...\"".
                    scriptCommand = suCommand + " -c \"" + scriptCommand + "\"";
                }
                execChannel.setCommand(scriptCommand);
                execChannel.setInputStream(null);
                // Both streams are taken before execChannel.connect, as JSch expects, so output
                // produced right after start is not missed.
                stdout = new BufferedInputStream(execChannel.getInputStream());
                stderr = new BufferedInputStream(execChannel.getErrStream());
                execChannel.connect();
                // The su password is written only on the su path and only when a password is set,
                // after a 500 ms pause that lets the prompt appear first.
                if (sudoAction && !StringUtils2.isEmpty((CharSequence) suPassword)) {
                    Thread.sleep(500);
                    stdin = this.execChannel.getOutputStream();
                    // getBytes() here uses the platform default charset, not the session charset.
                    stdin.write((suPassword + "\n").getBytes());
                    stdin.flush();
                }
            }
            else {
                // Windows servers get the raw command text, with no pty, SFTP upload, interpreter
                // or su, so stdin is never set on this path.
                execChannel.setCommand(command);
                execChannel.setInputStream(null);
                stdout = new BufferedInputStream(execChannel.getInputStream());
                stderr = new BufferedInputStream(execChannel.getErrStream());
                execChannel.connect();
            }
            // Status 0 signals that the command has started; the monitor task is queued only if
            // this try completes without throwing.
            fireStatusChanged(0, "");
        } catch (SftpException | JSchException | IOException e) {
            String msg = e.getMessage();
            // Known JSch messages map to numbered user messages: auth failure or cancel to [106],
            // "port_open_and_reset" to [105] and an unparsable private key to [107]. Any other
            // message, including null, is reported as it is.
            if (!StringUtils2.isEmpty((CharSequence) msg) && (msg.contains(authFailMessage) || msg.contains(authCancelMessage))) {
                logger.info("SSH认证失败, 结束会话");
                reportError("[106]用户名或密码（key）错误，验证失败！");
            }
            else if ("port_open_and_reset".equals(msg)) {
                reportError("[105]连接被重置，打开失败");
            }
            else if (msg == null || msg.indexOf("invalid privatekey") == -1) {
                reportError(msg);
            }
            else {
                reportError("[107]不能解析的key文件");
            }
            // getErrorMsg is inherited; the thrown exception keeps the JSch or IO cause.
            throw new ZentarioException(getErrorMsg(), e);
        } catch (Exception e) {
            // A ZentarioException, such as one from prepareScript, is reported and rethrown
            // unchanged; any other exception, such as an interrupted sleep, is wrapped.
            reportError(e.getMessage());
            if (e instanceof ZentarioException) {
                throw (ZentarioException) e;
            }
            throw new ZentarioException(e);
        }

        // Monitoring runs on the shared pool, so connect returns as soon as the command has
        // started.
        TaskScheduler.getPool().execute(() -> {
            monitorExecution();
        });
    }

    /**
     * Waits only on the stdout reader; the stderr reader's future is discarded, so that reader may
     * still be queuing lines when the 'E' message is added.
     */
    private void monitorExecution() {
        Future<Integer> outRet = null;
        try {
            JobPoolingService jpServ = TaskScheduler.getPool();
            outRet = jpServ.submit(new OutputReader(stdout, false));
            jpServ.submit(new OutputReader(stderr, true));
            // With maxExecuteSeconds of 0 or less, the wait times out at once unless the stdout
            // reader has already finished.
            Integer status = outRet.get(maxExecuteSeconds, TimeUnit.SECONDS);
            if (status != null) {
                exitStatus = status;
            }
        } catch (TimeoutException e) {
            // Closing the channel ends the stdout reader, which sets the exit status as it ends, so
            // the timeout status is set only after it has ended.
            execChannel.disconnect();
            try {
                outRet.get(1, TimeUnit.SECONDS);
            } catch (Exception e1) {
            }
            // -2 overrides whatever status the reader stored as it ended.
            exitStatus = -2;
            reportError("执行超时");
        } catch (Exception e) {
            // Any other failure, including an interrupted wait, reports an error and keeps the
            // current exitStatus.
            reportError("执行失败");
        } finally {
            // The temporary script is removed only over a still-connected SFTP channel; a failed
            // rm is logged, and the end message is still queued.
            if (sftpChannel != null && sftpChannel.isConnected()) {
                if (remoteScriptPath != null) {
                    try {
                        sftpChannel.rm(remoteScriptPath);
                    } catch (SftpException e) {
                        logger.info("fail to rm tmp execute file.");
                    }
                }
            }
            try {
                TimeUnit.MILLISECONDS.sleep(500);
            } catch (InterruptedException e) {
            }
            // "E" message carries the exit status
            addInstruction(new MessageCommand('E' + String.valueOf(exitStatus)));
            // Status 10 marks the end of the run; it fires whether the 'E' message was queued or,
            // after a disconnect, dropped.
            fireStatusChanged(10, "脚本执行结束");
        }
    }

    private Session createSession() throws JSchException {
        ProxySOCKS5 proxy = null;
        // A SOCKS5 proxy is built only when a proxy host is set and its port is positive;
        // otherwise null is passed to the session factory.
        if (!StringUtils2.isEmpty((CharSequence) proxyHost) && proxyPort > 0) {
            proxy = new ProxySOCKS5(proxyHost, proxyPort);
            proxy.setUserPasswd(proxyUser, proxyPassword);
        }

        Session ss = null;
        // Password auth passes the password with no passphrase; any other authType passes the
        // private key and its passphrase.
        if (authType == AuthMethod.PASSWORD.getId()) {
            ss = SshSessionFactory.openSession(userName, password, null, host, port, new SshUserInfo(), proxy, AuthMethod.PASSWORD);
        } else {
            ss = SshSessionFactory.openSession(userName, privateKey, keyFilePass, host, port, new SshUserInfo(), proxy, AuthMethod.PRIVATEKEY);
        }
        return ss;
    }

    /**
     * Reads one stream line by line in the session charset until the channel has closed and
     * nothing is left to read. Both readers share and return the outer exitStatus.
     */
    private class OutputReader implements Callable {
        private BufferedReader reader;
        private boolean stderr;
        /**
         * Counts characters, not bytes; forwarded lines are counted after ANSI stripping.
         */
        private int outputSize = 0;

        OutputReader(InputStream in, boolean stderr) throws UnsupportedEncodingException {
            this.reader = new BufferedReader(new InputStreamReader(in, charset));
            this.stderr = stderr;
        }
        void closeReader() {
            IoUtils.closeQuietly(reader);
        }
        String stripAnsi(String s) {
            // Removes each sequence from ESC [ up to the first letter, e.g.
            // "\033[1;31mError\033[0m" becomes "Error".
            return s.replaceAll("(\033\\[.*?[a-zA-Z])", "");
        }
        public Integer readOutput() {
            String line = null;
            try {
                while (true) {
                    if ((line = reader.readLine()) != null) {
                        // Lines are forwarded while the total is at most 1 MiB, checked before
                        // this line is added, so the line that crosses the limit is still sent.
                        // For example, at 1,048,000 characters a 2,000-character line is sent and
                        // the next one is not.
                        if (outputSize <= 1024 * 1024) {
                            line = stripAnsi(line);
                            // "P" message: stream flag (1 = stderr) followed by the line
                            addInstruction(new MessageCommand('P' + (stderr ? "1" : "0") + line));
                        }

                        // Counting goes on after forwarding stops; once the total passes 10 MiB
                        // the excess is reported, the reader closed and the session disconnected.
                        outputSize += line.length();
                        if (outputSize <= 10 * 1024 * 1024) {
                            continue;
                        }
                        reportError("控制台输出过多");
                        closeReader();
                        disconnect(true);
                    }

                    // readLine returned null: while the channel is still open, poll again after
                    // one second.
                    if (execChannel.isClosed() == false) {
                        try {
                            Thread.sleep(1000);
                        } catch (Exception ee) {
                        }
                        continue;
                    }

                    // After the channel closes, any data still buffered is read before finishing.
                    if (reader.ready()) {
                        continue;
                    }

                    // Only the stdout reader records the remote exit status, so the stderr reader
                    // cannot overwrite it.
                    if (!stderr) {
                        exitStatus = execChannel.getExitStatus();
                    }
                    break;
                }
            } catch (Exception e) {
                logger.error("", e);
                reportError(e.getMessage());
                exitStatus = -1;
            } finally {
                closeReader();
            }
            return exitStatus;
        }
        @Override
        public Object call() throws Exception {
            return readOutput();
        }
    }

    private void reportError(String msg) {
        fireStatusChanged(1, msg);
    }

    /**
     * Answers JSch's credential prompts from the outer runner's fields.
     */
    private class SshUserInfo implements UserInfo {
        private boolean passwordGiven;

        @Override
        public String getPassword() {
            return password;
        }
        @Override
        public void showMessage(String msg) {
        }

        public int getAuthType() {
            return authType;
        }

        @Override
        public String getPassphrase() {
            return keyFilePass;
        }

        @Override
        public boolean promptPassword(String message) {
            // answered once: a refused password is not sent again
            boolean first = !passwordGiven;
            passwordGiven = true;
            return password != null && first;
        }

        @Override
        public boolean promptPassphrase(String message) {
            // The passphrase is offered whenever one is configured, however often JSch asks.
            return keyFilePass != null;
        }

        @Override
        public boolean promptYesNo(String message) {
            return true;
        }
    }

}
