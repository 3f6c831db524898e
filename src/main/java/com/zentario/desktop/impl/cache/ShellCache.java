package com.zentario.desktop.impl.cache;

import com.zentario.desktop.script.SshCommandRunner;
import com.zentario.desktop.api.event.script.ExecuteEvent;
import com.zentario.desktop.api.exception.ZentarioException;
import com.zentario.desktop.api.handlers.DesktopHandlerFactory;
import com.zentario.desktop.api.vo.TransEnvironment;

/**
 * A script run on an SSH target ({@link SshCommandRunner}); its output lines reach the consumers
 * like any session's commands, and the host hears when it ends.
 */
public class ShellCache extends DesktopCache {

	public ShellCache(TransEnvironment env) {
		super(env, new SshCommandRunner(env), CacheType.SHELL);
	}

	@Override
	public void close(String desc) {
		boolean reported = isStopped();
		super.close(desc);
		if (!reported) {
			DesktopHandlerFactory.getHandler().reportShellStatus(new ExecuteEvent(getSessionId(), client.getErrorCode(), desc));
		}
	}

	/**
	 * A script is held until it ends, watched or not.
	 */
	@Override
	public boolean checkDeskHold() {
		return isRunning() || super.checkDeskHold();
	}

	/**
	 * Runs the script in the background: the runner connects, uploads and starts it.
	 */
	public void execute() throws ZentarioException {
		init(getSessionId());
	}
}
