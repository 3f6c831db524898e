/*
 * Runs an SSH exec request on the gateway. Once setSession has supplied the server session, run
 * inspects the session's request. It then either relays the command to a remote host over a client
 * exec channel or writes a red error line. The remote channel shares this command's input, output
 * and error streams. The exit status goes to the callback, and a background task then closes the
 * channel and the session.
 */
package com.zentario.desktop.terminal.exec;

import com.zentario.desktop.ssh.CloudServerSession;
import com.zentario.desktop.core.ssh.client.ClientSessionFactory;
import com.zentario.desktop.model.BaseEntity;
import com.zentario.desktop.model.EnvironmentEntry;
import com.zentario.desktop.model.LabeledEntity;
import com.zentario.desktop.model.PostActionEntity;
import com.zentario.desktop.util.IoUtils;
import com.zentario.desktop.util.StringUtils2;
import com.zentario.desktop.api.constant.DesktopType;
import com.zentario.desktop.api.vo.TransEnvironment;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.sshd.client.channel.ChannelExec;
import org.apache.sshd.client.channel.ClientChannelEvent;
import org.apache.sshd.common.util.io.NoCloseOutputStream;
import org.apache.sshd.common.util.threads.CloseableExecutorService;
import org.apache.sshd.server.command.AbstractCommandSupport;
import org.apache.sshd.server.session.ServerSession;

public class ExecCommand extends AbstractCommandSupport {
	/**
	 * When false, executeScp never opens a remote channel and only writes the message.
	 */
	private boolean enabled;
	/**
	 * Set through setSession, which casts to CloudServerSession; run dereferences it, so it must
	 * be set before run starts.
	 */
	protected CloudServerSession session;
	private TransEnvironment environment;
	/**
	 * Stays null unless executeScp opened a remote channel; the delayed cleanup in run closes
	 * whatever it holds.
	 */
	private ChannelExec execChannel = null;
	/**
	 * waitFor returns as soon as any one of these events occurs, so a timeout, a close, an exit
	 * signal or an exit status each end the wait.
	 */
	private List<ClientChannelEvent> exitEvents = ImmutableList.of(ClientChannelEvent.TIMEOUT,
			ClientChannelEvent.CLOSED, ClientChannelEvent.EXIT_SIGNAL, ClientChannelEvent.EXIT_STATUS);

	public ExecCommand(boolean enabled, String command, CloseableExecutorService executorService) {
		super(command, executorService);
		this.enabled = enabled;
	}

	protected boolean isEnabled() {
		return enabled;
	}

	/**
	 * Notifies the session handler with SCP and the entity name, then reads the request again, so
	 * the decision rests on what the session holds after the handler ran.
	 */
	protected int executeScp(PostActionEntity entity) throws IOException {
		// -1 is returned when nothing was executed remotely or no exit status was received.
		int status = -1;
		String name = entity.getName();
		DesktopType type = DesktopType.SCP;
		session.getSessionHandler().handleSession(type, name, session);
		BaseEntity baseEntity = session.getRequest();
		// Only an enabled command whose request is an EnvironmentEntry is relayed; every other
		// case writes the message and returns -1.
		if (this.isEnabled() && baseEntity instanceof EnvironmentEntry) {
			EnvironmentEntry entry = (EnvironmentEntry) baseEntity;
			environment = entry.getEnvironment();
			// The remote side runs the same command string this server received, on a client
			// session built from the request's environment.
			execChannel = ClientSessionFactory.create(environment, null).createExecChannel(command);
			// Streams are bound before open() so no remote output is lost. The client channel
			// closes its streams when it ends; this command's own output and error streams must
			// stay open until the exit status has been sent.
			execChannel.setOut(new NoCloseOutputStream(getOutputStream()));
			execChannel.setIn(getInputStream());
			execChannel.setErr(new NoCloseOutputStream(getErrorStream()));
			execChannel.setUsePty(false);
			// Opening must be confirmed within 5 seconds, otherwise verify throws and run shows
			// that exception's message to the client.
			execChannel.open().verify(5L, TimeUnit.SECONDS);
			// Blocks for at most 1,200,000 ms, that is 20 minutes, until one of the exit events
			// occurs.
			execChannel.waitFor(exitEvents, 1200000L);
			// Null when the channel ended without reporting a status, for example after a timeout
			// or an exit signal, so status stays -1.
			Integer exitStatus = execChannel.getExitStatus();
			if (exitStatus != null) {
				status = exitStatus;
			}
		} else {
			String info = "Gateway> 该功能暂时被屏蔽.\n";
			// getBytes uses the platform default charset to encode the text.
			getErrorStream().write(formatError(info).getBytes());
			getErrorStream().flush();
		}

		return status;
	}

	/**
	 * Dispatches on the request type. A PostActionEntity is relayed through executeScp, a
	 * LabeledEntity gets its label as an error line, and anything else gets a fixed message. Only
	 * the first path can yield a status other than -1.
	 */
	@Override
	public void run() {
		int status = -1;
		try {
			BaseEntity baseEntity = session.getRequest();
			if (baseEntity instanceof PostActionEntity) {
				PostActionEntity entity = (PostActionEntity) baseEntity;
				status = executeScp(entity);
			} else if (baseEntity instanceof LabeledEntity) {
				LabeledEntity entity = (LabeledEntity) baseEntity;
				// The fixed text is the fallback that is used when the label is empty.
				String label = StringUtils2.firstNonEmpty(new String[] { entity.getLabel(), "Auth Failed!" });
				String info = "Gateway> " + label + ".\n";
				getErrorStream().write(formatError(info).getBytes());
				getErrorStream().flush();
			} else {
				String info = "Gateway> 不支持使用门户账户执行命令.\n";
				getErrorStream().write(formatError(info).getBytes());
				getErrorStream().flush();
			}
		} catch (IOException e) {
			// An IOException from the streams or from opening the remote channel is shown to the
			// client. A failure while writing that message is dropped, and status stays -1.
			try {
				String info = "Gateway> " + e.getMessage() + ".\n";
				getErrorStream().write(formatError(info).getBytes());
				getErrorStream().flush();
			} catch (IOException ee) {
			}
		} finally {
			// Runs on every path, including after an exception, so the exit status is reported
			// before the delayed close below.
			if (callback != null) {
				callback.onExit(status);
			}
			// Close the remote channel and the session shortly after the exit status was reported
			getExecutorService().submit(() -> {
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					// Ignore
				}
				// execChannel is still null here when no remote channel was opened.
				IoUtils.closeQuietly(execChannel);
				IoUtils.closeQuietly(session);
			});
		}

	}

	/**
	 * Any ServerSession other than a CloudServerSession fails here with a ClassCastException.
	 */
	public void setSession(ServerSession session) {
		this.session = (CloudServerSession) session;
	}

	/**
	 * Wraps the text in the ANSI escape for a red foreground and the reset sequence, so only this
	 * message is coloured.
	 */
	private String formatError(String info) {
		return "\033[31m" + info + "\033[0m";
	}
}
