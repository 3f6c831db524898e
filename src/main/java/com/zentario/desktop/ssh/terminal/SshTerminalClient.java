/*
 * Connects a terminal to a remote shell over SSH through JSch, sends shell output to the terminal
 * and, for native users, to a native consumer, and queues commands for a caller to drain with
 * nextInstruction. The constructor stores the credentials, the proxy settings and a clamped screen
 * size from the environment. The TtyConnector returned by createTtyConnector opens the session,
 * shell channel, reader and optional SFTP transfer in init. SshUserInfo answers JSch's
 * authentication prompts; keyboard-interactive prompts go to a registered listener or the desktop
 * handler, and the answer comes back through config(PROMPT_RESPONSE) and releases a latch. Closing
 * disconnects the session once, guarded by an atomic flag.
 */
package com.zentario.desktop.ssh.terminal;

import com.zentario.desktop.core.client.ClientConstants;
import com.zentario.desktop.filetransfer.zmodem.SshSessionFactory;
import com.zentario.desktop.filetransfer.zmodem.CharsetReader;
import com.zentario.desktop.filetransfer.zmodem.ZmodemSession;
import com.zentario.desktop.sftp.transfer.SftpFileTransfer;
import com.zentario.desktop.command.StatementCommand;
import com.zentario.desktop.command.DisconnectCommand;
import com.zentario.desktop.command.MessageCommand;
import com.zentario.desktop.command.SizeCommand;
import com.zentario.desktop.task.pool.TaskScheduler;
import com.zentario.desktop.util.StringUtils2;
import com.zentario.desktop.api.cache.SshKeyboardInteractiveListener;
import com.zentario.desktop.api.client.AuditableClient;
import com.zentario.desktop.api.client.Client;
import com.zentario.desktop.api.client.FileTransfer;
import com.zentario.desktop.api.client.RDPKeyEvent;
import com.zentario.desktop.api.client.ssh.AuthMethod;
import com.zentario.desktop.api.client.ssh.ReplyPermitRequest;
import com.zentario.desktop.api.cmd.Command;
import com.zentario.desktop.api.consumer.NativeConsumer;
import com.zentario.desktop.api.consumer.SSHNativeConsumer;
import com.zentario.desktop.api.exception.ZentarioException;
import com.zentario.desktop.api.handlers.DesktopHandlerFactory;
import com.zentario.desktop.api.vo.DataStorageInfo;
import com.zentario.desktop.api.vo.TransEnvironment;
import com.jcraft.jsch.ChannelShell;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.ProxySOCKS5;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.UIKeyboardInteractive;
import com.jcraft.jsch.UserInfo;
import com.jediterm.terminal.TtyConnector;
import com.jediterm.terminal.ui.AbstractTerminalClient;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SshTerminalClient extends AbstractTerminalClient implements
		AuditableClient, Client {

	private static final Logger LOG = LoggerFactory
			.getLogger(SshTerminalClient.class);
	/**
	 * 用户端->服务端指令通道
	 */
	private BlockingQueue<Command> commandQueue = new ArrayBlockingQueue<Command>(
			1000);

	/**
	 * 多媒体流量存储服务器
	 */
	private DataStorageInfo storageInfo = null;

	/**
	 * Created in init only when the environment allows file transfer, so it stays null otherwise
	 * and disconnect checks it first.
	 */
	private FileTransfer fileTransfer;

	/**
	 * Incremented under the queue's monitor in addInstruction, so queued commands carry
	 * consecutive indexes starting at 1 in queue order.
	 */
	private long instructionIndex = 0;

	/** native 客户端注册前缓存的输出字符 **/
	private List<Character> nativeBuffer;

	/**
	 * Guards nativeBuffer so that read output and registerNativeConsumer cannot interleave,
	 * keeping characters in order when buffering switches to direct delivery.
	 */
	private Object nativeLock = new Object();

	protected String userName = null;
	protected String password = null;
	protected String privateKey = null;
	protected String keyFilePass = null;
	protected int authType;

	/**
	 * Set in init from the server's identification string; until then isOpenSshForWindows returns
	 * false.
	 */
	private String serverVersion;
	/**
	 * 触发二次登录
	 */
	private Runnable suTask = null;
	/**
	 * Lets the su task be scheduled at most once, even if init runs again on a new connection.
	 */
	private AtomicBoolean suExecuted = new AtomicBoolean(false);
	
	/**
	 * Derives every connection setting from env; the terminal size falls back to the cols and rows
	 * arguments only when the screen resolution yields nothing.
	 */
	public SshTerminalClient(TransEnvironment env, int cols, int rows) {
		this.env = env;
		this.host = env.getHost();
		this.port = env.getPort();
		this.proxyHost = env.getProxyHost();
		this.proxyPort = env.getProxyPortAsInt();
		
		// Proxy credentials are taken only when both user name and password are non-blank;
		// otherwise the inherited fields keep their values.
		if (!StringUtils2.isAnyBlank(new String[] { env.getProxyUserName(), env.getProxyPassword() })) {
			this.proxyUserName = env.getProxyUserName();
			this.proxyPassword = env.getProxyPassword();
		}
		setCharset(env.getCharset());
		this.storageInfo = env.getMyStorageInfo();
		// Only native users get the output buffer and the latch that
		// registerKeyboardInteractiveListener releases.
		if (env.getNativeUserAsBool()) {
			this.nativeBuffer = new ArrayList<Character>();
			this.authLatch = new CountDownLatch(1);
		}
		Integer authType = env.getAuthType();
		String userName = env.getUserName();
		String password = env.getPassword();
		String privateKey = env.getPrivateKey();
		String keyFilePass = env.getKeyFilePass();
		setAuthType(authType);
		setUserName(userName);
		// Password logins keep only the password; any other auth type keeps the private key and
		// its passphrase, and only when a key is present.
		if (authType == AuthMethod.PASSWORD.getId()) {
			setPassword(password);
		} else if (!StringUtils2.isBlank(privateKey)) {
			setPrivateKey(privateKey);
			setKeyFilePass(keyFilePass);
		}
		//预设客户端尺寸
		int[] screen = parseScreen(env.getScreenResolution());
		int ctrRows;
		int ctrCols;
		if (screen != null) {
			ctrCols = screen[0];
			ctrRows = screen[1];
		} else {
			ctrCols = cols;
			ctrRows = rows;
		}
		
		// Clamps to 10..300 after defaulting zero: 0x0 becomes 80 cols by 24 rows, 20x5 becomes
		// 30x10, 400x250 becomes 300x200.
		if (ctrRows == 0)
			ctrRows = 24;
		if (ctrCols == 0)
			ctrCols = 80;
		if (ctrRows < 10)
			ctrRows = 10;
		if (ctrCols < 30)
			ctrCols = 30;
		if (ctrRows > 200)
			ctrRows = 200;
		if (ctrCols > 300)
			ctrCols = 300;
		if (this.rows != ctrRows || this.cols != ctrCols) {
			this.rows = ctrRows;
			this.cols = ctrCols;
		}
		
		//配置二次登录内容
		configureSuLogin();
	}

	/**
	 * Builds the su task only when both the su user and the su command are non-blank; otherwise
	 * suTask stays null and input is never held back.
	 */
	private void configureSuLogin() {
		if (!StringUtils2.isAnyBlank(new String[] { env.getSuUser(), env.getSuCommand() })) {
			this.suTask = () -> {
				try {
					byte[] suCmd = new byte[] { '\n' };
					env.getSuUser();
					String suCommand = env.getSuCommand();
					String suPass = env.getSuPassword();
					// Sends the su command and a newline, waits 500 ms for the password prompt,
					// then sends the password and a newline if one is set.
					connector.write(suCommand);
					connector.write(suCmd);
					Thread.sleep(500);
					if (!StringUtils2.isBlank(suPass)) {
						connector.write(suPass);
						connector.write(suCmd);
					}
				} catch (Exception e) {
					LOG.error("二次登录失败", e);
					notifyStatus(e.getMessage());
				} finally {
					// Clearing suTask re-enables send and sendStrWithKeyboard, whether the su
					// steps succeeded or failed.
					this.suTask = null;
				}
			};
		}
	}
	
	@Override
	public void disconnect(boolean shareClient) throws ZentarioException {
		// Reports status 1 with the current error message, or "disconnect" when there is none.
		fireStatusChanged(1, StringUtils2.firstNotBlank(new String[] { getErrorMsg(), "disconnect" }));
		// From here on addInstruction drops new commands, and the queue is emptied so pending ones
		// are not delivered either.
		disconnectCalled = true;
		commandQueue.clear();
		if (myTerminal != null)
			myTerminal.close();
		if (fileTransfer != null) {
			fileTransfer.disconnect();
		}

	}

	@Override
	public Command nextInstruction(boolean block) throws ZentarioException {
		try {
			if (block) {
				// A blocking poll waits at most 200 ms and returns null on timeout, just as an
				// interrupt does.
				return commandQueue.poll(200, TimeUnit.MILLISECONDS);
			} else {
				return commandQueue.poll();
			}
		} catch (InterruptedException e) {
			return null;
		}
	}

	@Override
	public void addInstruction(Command instruction) {
		try {
			if (!disconnectCalled) {
				// Holding the queue's monitor keeps the index assignment and the put together, so
				// indexes match queue order; put blocks while 1000 commands are waiting, and an
				// interrupt drops the command.
				synchronized (commandQueue) {
					instruction.setIndex(++instructionIndex);
					commandQueue.put(instruction);
				}
			}

		} catch (InterruptedException e) {

		}

	}

	@Override
	public void connect() throws ZentarioException {

		openSession();

		myTerminal.getTerminal().getCmdAuditor()
				.a(env.getSessionId());
		myTerminal.getTerminal().getCmdAuditor().a(env.getAuditInfo());
	}

	@Override
	public void replyPermit(ReplyPermitRequest reply) {
		myTerminal.getTerminal().getCmdAuditor().a(reply);
	}

	@Override
	public BufferedImage loadScreenShot() {
		try {
			return captureScreen();
		} catch (IOException e) {
			return null;
		}
	}

	@Override
	public List<Command> loadCache() {
		List<Command> result = new ArrayList<>();
		result.add(new StatementCommand("charset=" + charset));
		result.add(new StatementCommand("appState=" + isApplicationMode2()));
		result.add(getFullBufferInstruction());
		result.add(getCursor());
		return result;
	}

	@Override
	public int getWidth() {
		return 0;
	}

	@Override
	public int getHeight() {
		return 0;
	}

	@Override
	public TtyConnector createTtyConnector() {
		// Kept as a NativeStreamBinder as well, so registerNativeConsumer can bind the consumer's
		// stream to this connector.
		sshConnector = new SshShellConnector();
		return (TtyConnector) sshConnector;
	}

	public boolean isApplicationMode2() {

		return myTerminal.getTerminal().isApplicationMode();
	}

	public boolean isCursorVisible2() {
		return myTerminal.getTerminal().isCursorVisible();
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setPrivateKey(String privateKey) {
		this.privateKey = privateKey;
	}

	public void setKeyFilePass(String keyFilePass) {
		this.keyFilePass = keyFilePass;
	}

	public void setAuthType(int authType) {
		this.authType = authType;
	}

	@Override
	public void send(RDPKeyEvent ke) throws ZentarioException {
		// Keystrokes are dropped while the su task is pending, so they cannot mix into the su
		// command or password.
		if (suTask != null) {
			return;
		}
		super.send(ke);
	}

	@Override
	public void sendStrWithKeyboard(String str) throws ZentarioException {
		if (suTask != null) {
			return;
		}
		super.sendStrWithKeyboard(str);
	}

	@Override
	public void setSize(int rows, int cols) {
		// OpenSSH for Windows servers always get 24 rows by 80 columns, whatever size is asked
		// for.
		if (isOpenSshForWindows()) {
			rows = 24;
			cols = 80;
		}
		super.setSize(rows, cols);
	}

	@Override
	protected boolean doCmdAudit(RDPKeyEvent kse, byte[] charBuf) {
		return myTerminal.getTerminal().getCmdAuditor().a(kse.getKeyCode(), kse.getKeyChar(), charBuf);
	}

	/**
	 * Passes a keyboard-interactive answer to the waiting prompt; before createSession has run,
	 * userInfo is null and the answer is ignored.
	 */
	protected void answerPrompt(String result) {
		SshShellConnector ssh = (SshShellConnector) connector;
		if (ssh.userInfo != null)
			ssh.userInfo.submitResponse(result);
	}

	@Override
	public FileTransfer getFileTransfer() {
		return fileTransfer;
	}

	@Override
	public void config(Client.ConfigParam param, String[] values) {
		// SSH_SIZE expects rows in values[0] and columns in values[1]; the other options read only
		// values[0].
		switch (param) {
		case SSH_CHARSET:
			setCharset(values[0]);
			break;
		case SSH_SIZE:
			setSize(Integer.parseInt(values[0]), Integer.parseInt(values[1]));
			break;
		case SSH_AUDIT_ENABLE: {
			boolean auditEnabled = Boolean.parseBoolean(values[0]);
			myTerminal.getTerminal().getCmdAuditor().b(auditEnabled);
			break;
		}
		case PROMPT_RESPONSE:
			answerPrompt(values[0]);
			break;
		default:
			break;
		}
	}

	private SshKeyboardInteractiveListener keyboardInteractiveListener;
	private CountDownLatch authLatch;

	private NativeStreamBinder sshConnector = null;

	@Override
	public void registerKeyboardInteractiveListener(SshKeyboardInteractiveListener keyboardInteractiveListener) {
		// Only native users wait for this listener; counting down the latch releases a prompt that
		// is waiting up to 2 seconds for it.
		if (env.getNativeUserAsBool()) {
			this.keyboardInteractiveListener = keyboardInteractiveListener;
			authLatch.countDown();
		}
	}

	@Override
	public void registerNativeConsumer(NativeConsumer nativeConsumer) {
		// Characters read before the consumer existed are delivered first and the buffer is
		// replaced, all under nativeLock, so a concurrent read cannot jump ahead of them.
		super.registerNativeConsumer(nativeConsumer);
		synchronized (this.nativeLock) {
			if (this.nativeBuffer.size() > 0) {
				char[] buf = new char[this.nativeBuffer.size()];
				for (int i = 0; i < buf.length; i++) {
					buf[i] = this.nativeBuffer.get(i);
				}
				this.nativeBuffer = new ArrayList<Character>();
				try {
					nativeConsumer.onReadSSHChar(buf, 0, buf.length);
				} catch (IOException e) {
					LOG.error("", e);
				}
			}
			if (this.nativeConsumer instanceof SSHNativeConsumer) {
				this.sshConnector.bindNativeConsumer((SSHNativeConsumer) this.nativeConsumer);
			}
		}
	}

	private void notifyStatus(String statusStr) {
		fireStatusChanged(1, statusStr);
	}

	/**
	 * Lets the outer class bind a native consumer to the connector without depending on the inner
	 * class type.
	 */
	private interface NativeStreamBinder {
		void bindNativeConsumer(SSHNativeConsumer nativeConsumer);
	}

	/**
	 * 处理和jsch/terminal相关内容
	 *
	 */
	private class SshShellConnector implements TtyConnector, NativeStreamBinder {

		private ChannelShell shellChannel;

		private CharsetReader reader;
		private InputStream shellIn = null;
		private OutputStream shellOut = null;
		private Session session;
		private ZmodemSession multiplexer;

		private SshUserInfo userInfo;

		/**
		 * readLock serializes reads and writeLock serializes writes, so a read and a write can
		 * proceed at the same time.
		 */
		private Object readLock = new Object();

		private Object writeLock = new Object();

		private Dimension termSize;
		private Dimension termPixelSize;

		/**
		 * Set by fireInputPos and cleared by fireInputEnd or fireInputCancel, so each of those
		 * sends its statement at most once per pending input.
		 */
		boolean awaitingInput = false;

		public SshShellConnector() {
			super();

		}

		/**
		 * Order matters: the environment, PTY type and X11 settings must be set before
		 * shellChannel.connect, and the su task is scheduled one second after the shell opens.
		 */
		@Override
		public boolean init() {

			try {
				this.session = createSession();
				serverVersion = session.getServerVersion();
				shellChannel = (ChannelShell) this.session.openChannel("shell");
				configureShell(shellChannel);
				shellIn = shellChannel.getInputStream();
				shellOut = shellChannel.getOutputStream();
				reader = new CharsetReader(shellIn, charset);
				multiplexer = new ZmodemSession(env.getClipboardStatus(),reader,shellIn,shellOut);
				
				multiplexer.setListener((rds)->{
					DesktopHandlerFactory.getHandler().triggerFileHis(env.getSessionId(), Arrays.asList(rds));
				});
				

				if (env.getxAuthInfo() != null) {

					session.setX11Host(env.getxAuthInfo().getHost());
					session.setX11Port(env.getxAuthInfo().getPort());
					session.setX11Cookie(env.getxAuthInfo().getAuthenticationCookie());
					shellChannel.setXForwarding(true);
				}
				shellChannel.connect();
				
				if (suTask != null && suExecuted.compareAndSet(false, true)) {
					TaskScheduler.getInstance().schedule(suTask, 1l, TimeUnit.SECONDS);
				}
				
				if (env.isAllowFileTransfer()) {
					fileTransfer = new SftpFileTransfer(session, env);
				}

				if (isOpenSshForWindows()) {
					SshTerminalClient.this.rows = 24;
					SshTerminalClient.this.cols = 80;
				}
				addInstruction(new SizeCommand(rows, cols));
				myTerminal.changeSize(rows, cols);

				fireStatusChanged(0, "");
				return true;
			} catch (Exception e) {
				String errorMsg = e.getMessage();
				LOG.error("Error opening channel", e);
				// Maps errors to status codes: an auth failure or cancel also queues a disconnect
				// (106); the reset marker gives 105; an invalid key gives 107; a message starting
				// with '[' is shown as is; a session that is still connected gives 105; anything
				// else gives 102.
				if (ClientConstants.AUTH_FAIL.equals(errorMsg) || AUTH_CANCEL.equals(errorMsg)) {
					LOG.info("SSH认证失败, 结束会话");
					addInstruction(new DisconnectCommand("[106]用户名或密码（key）错误，验证失败！"));
					notifyStatus("[106]用户名或密码（key）错误，验证失败！");
				} else if("port_open_and_reset".equals(errorMsg)) {
					notifyStatus("[105]连接被重置，打开失败");
				} else if (errorMsg != null && errorMsg.indexOf("invalid privatekey") !=-1) {
					notifyStatus("[107]不能解析的key文件");
				} else if(errorMsg!=null && errorMsg.charAt(0)=='['){
					notifyStatus(errorMsg);
				} else if(session!=null && session.isConnected()) {
					notifyStatus("[105]连接被重置，打开失败");
				} else {
					notifyStatus("[102]连接失败，目标端口可能未开放");
				}
			}

			return false;
		}

		@Override
		public void setCharset(String charset) {
			reader.setCharset(charset);
		}

		/**
		 * A SOCKS5 proxy is used only when the proxy host is non-blank and the port is positive. A
		 * new SshUserInfo is created on each call, so the prompt history starts empty for each
		 * session.
		 */
		private Session createSession() throws JSchException {
			ProxySOCKS5 p = null;
			if (!StringUtils2.isBlank(proxyHost) && proxyPort > 0) {
				p = new ProxySOCKS5(proxyHost, proxyPort);
				p.setUserPasswd(proxyUserName, proxyPassword);
			}
			Session session = null;
			userInfo = new SshUserInfo();
			if (authType == AuthMethod.PASSWORD.getId()) {
				session = SshSessionFactory.openSession(userName, password, null, host, port, userInfo, p, AuthMethod.PASSWORD);
			} else {
				session = SshSessionFactory.openSession(userName, privateKey, keyFilePass, host, port, userInfo, p, AuthMethod.PRIVATEKEY);
			}
			return session;
		}

		/**
		 * GBK sessions ask the server for a zh_CN.GBK locale; every other charset gets
		 * en_US.UTF-8.
		 */
		protected void configureShell(ChannelShell shell) {
			if ("GBK".equals(charset))
				shell.setEnv("LC_ALL", "zh_CN.GBK");
			else
				shell.setEnv("LC_ALL", "en_US.UTF-8");
			shell.setPtyType("xterm");
		}

		@Override
		public void resize(Dimension termSize, Dimension termPixelSize) {
			// The size is kept and applied at once if the channel exists; otherwise it is only
			// stored.
			this.termSize = termSize;
			this.termPixelSize = termPixelSize;

			if (shellChannel != null) {
				applyPtySize();
			}

		}

		@Override
		public void fireNewCommand(Command newCmd) {
			if (newCmd != null) {
				addInstruction(newCmd);
			}
		}

		/**
		 * Used by fireInputPos to skip the "ipp" statement when the cursor has not moved, e.g. a
		 * second call at (5,3) sends nothing but still marks input as awaited.
		 */
		private int lastCursorX = -1, lastCursorY = -1;

		@Override
		public void fireInputPos() {
			awaitingInput = true;
			if (myTerminal != null) {
				int newCx, newCy;
				newCx = myTerminal.getCursorX();
				newCy = myTerminal.getCursorY();
				if (newCx == lastCursorX && newCy == lastCursorY) {
					return;
				}
				lastCursorX = newCx;
				lastCursorY = newCy;
			}
			fireNewCommand(new StatementCommand("ipp"));
		}

		@Override
		public void fireInputEnd() {
			if (awaitingInput) {
				awaitingInput = false;
				fireNewCommand(new StatementCommand("inputEnd"));
			}
		}

		@Override
		public void fireInputCancel() {
			if (awaitingInput) {
				awaitingInput = false;
				fireNewCommand(new StatementCommand("inputCC"));
			}
		}

		private void applyPtySize() {
			if (termSize != null && termPixelSize != null) {
				shellChannel.setPtySize(termSize.width, termSize.height, termPixelSize.width, termPixelSize.height);
				// Clearing the stored size means a later call without a new resize does not apply
				// the same size again.
				termSize = null;
				termPixelSize = null;
			}
		}


		@Override
		public void close() {
			// The flag makes close run once even if called from several threads; the multiplexer
			// is cancelled before the session is torn down.
			if(closed.compareAndSet(false, true)) {
			if (multiplexer != null) {
				multiplexer.cancel();
			}
			exitSession(myTerminal!=null && myTerminal.getTerminal().isUserLogout());
			}
		}

		private AtomicBoolean closed = new AtomicBoolean(false) ;
		
		/**
		 * On a user logout, a message and a disconnect are queued; otherwise it waits 600 ms
		 * before reporting. Setting the stream references to null makes later writes do nothing.
		 */
		private void exitSession(boolean userLogout) {
			String logout = "Session Exit";
			if (userLogout) {
				LOG.info("用户输入exit|logout等指令退出了会话");
				addInstruction(new MessageCommand("用户终止了SSH连接"));
				addInstruction(new DisconnectCommand("用户" + "终止了SSH连接"));
				logout = "用户"+"在命令行终止了SSH连接";
			} else {
				try {
					Thread.sleep(600);
				} catch (InterruptedException e) {
				}
			}
			notifyStatus(logout);
			if (session != null) {
				session.disconnect();
				session = null;
				shellChannel = null;
				shellIn = null;
				shellOut = null;
			}
		}

		@Override
		public void logOffClose() {
			exitSession(true);
		}

		@Override
		public int read(final char[] buf, final int offset, final int length) throws IOException {
			int result = -1;
			synchronized (readLock) {
				result = multiplexer.read2(buf, offset, length);
				if (result > 0 && env.getNativeUserAsBool()) {
					synchronized (nativeLock) {

						if (nativeConsumer == null) {
							for (int i = 0; i < result; i++) {
								nativeBuffer.add(buf[offset + i]);
							}
						} else {
							nativeConsumer.onReadSSHChar(buf, offset, result);
						}

					}
				}
			}
			return result;
		}

		@Override
		public void write(byte[] bytes) throws IOException {
			// Copies shellOut into a local first, because exitSession may set the field to null
			// from another thread; each write is flushed at once.
			OutputStream out = shellOut;
			if (out != null){
				synchronized (writeLock) {
					out.write(bytes);
					out.flush();
				}
			}
		}

		@Override
		public void write(String string) throws IOException {
			// Encodes with the session charset, so GBK sessions send GBK bytes.
			write(string.getBytes(charset));
		}

		@Override
		public String getName() {
			return "SSH-" + env.getSessionId();
		}

		@Override
		public void bindNativeConsumer(SSHNativeConsumer consumer) {
			multiplexer.setController(consumer.getClientStream());
		}

		/**
		 * 处理服务器的键盘交互认证
		 *
		 */
		private class SshUserInfo implements UserInfo, UIKeyboardInteractive {

			/**
			 * A new latch is made for each prompt and is counted down by submitResponse when the
			 * answer arrives.
			 */
			private CountDownLatch promptLatch = null;

			private String promptResponse = null;

			/**
			 * Holds the time each prompt text was last answered; a prompt already in this map
			 * counts as a repeat.
			 */
			private Map<String, Long> lastPromptTimes = new HashMap<>();

			private boolean passwordGiven;

			@Override
			public String getPassword() {
				return password;
			}

			@Override
			public void showMessage(String message) {
				
			}

			public int getAuthType() {
				return authType;
			}

			public void submitResponse(String response) {
				promptResponse = response;
				if (promptLatch != null) {
					promptLatch.countDown();
				}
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
				return keyFilePass != null;
			}

			/**
			 * Answers yes to every yes/no question JSch asks, including host key confirmations.
			 */
			@Override
			public boolean promptYesNo(String message) {
				return true;
			}

			/**
			 * The library asks all prompts of one round together; each is relayed on its own. The
			 * login is pending until the shell opens or fails, however long the prompts wait.
			 */
			@Override
			public String[] promptKeyboardInteractive(String destination, String name, String instruction,
					String[] prompt, boolean[] echo) {
				fireStatusChanged(ERROR_PENDING, null);
				String[] answers = new String[prompt.length];
				for (int i = 0; i < prompt.length; i++) {
					// A null answer for any prompt ends the whole round with null.
					answers[i] = promptKeyboardInteractive(lastPromptTimes.containsKey(prompt[i]), prompt[i], echo[i]);
					if (answers[i] == null) {
						return null;
					}
				}
				return answers;
			}

			/**
			 * Returns the relayed answer, or null on timeout or interrupt.
			 */
			public String promptKeyboardInteractive(boolean repeat, final String prompt, boolean echo) {
				promptResponse = null;
				promptLatch = new CountDownLatch(1);

				// The UI is given 120 seconds, and the latch waits 5 seconds longer before giving
				// up.
				int timeout = 120;

				try {
					Long last = lastPromptTimes.get(prompt);
					if (last == null) {
						last = 0L;
					}

					if (env.getNativeUserAsBool()) {
						if (keyboardInteractiveListener == null) {
							// Waits up to 2 seconds for a listener to register; if none has
							// registered by then, the prompt is never shown and the latch wait
							// ends in a timeout.
							authLatch.await(2, TimeUnit.SECONDS);
						}
						if (keyboardInteractiveListener != null)
							keyboardInteractiveListener.onInteractive(prompt, echo, 120);
					} else {
						if (repeat) {
							// A repeated prompt answered less than 30 s ago waits until 60 s have
							// passed since that answer: answered 10 s ago, it sleeps 50 s before
							// asking again.
							if (System.currentTimeMillis() - last < 30000) {
								Thread.sleep(Math.max(1,
										60000l - (System.currentTimeMillis() - last.longValue())));
							}
						}

						Map<String, Object> params = new HashMap<>();
						params.put("sessionId", env.getSessionId());
						params.put("prompt", prompt);
						params.put("echo", echo);
						params.put("timeout", timeout);
						DesktopHandlerFactory.getHandler().requestSshKeyboardInteractive(env.getSessionId(), params);
					}
					// prevent forever blocking
					if (!promptLatch.await(timeout + 5, TimeUnit.SECONDS)) {
						promptLatch = null;
						return null;
					}
				} catch (InterruptedException e) {
					return null;
				}

				promptLatch = null;
				// The time is recorded only for answered prompts, so a prompt that timed out does
				// not count as a repeat.
				lastPromptTimes.put(prompt, System.currentTimeMillis());
				return promptResponse;
			}

		}
	}

	/**
	 * Returns false while serverVersion is blank, i.e. before init has read it.
	 */
	private boolean isOpenSshForWindows() {
		if(!StringUtils2.isBlank(serverVersion))
			return  (serverVersion.indexOf("OpenSSH_for_Windows") != -1);
		return false;
	}
}
