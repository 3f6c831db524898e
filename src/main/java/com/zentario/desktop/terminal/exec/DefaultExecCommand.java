/*
 * Concrete ExecCommand that adds no behaviour and passes the enabled flag, command and executor
 * straight through.
 */
package com.zentario.desktop.terminal.exec;

import org.apache.sshd.common.util.threads.CloseableExecutorService;

public class DefaultExecCommand extends ExecCommand {

	public DefaultExecCommand(boolean enabled, String command, CloseableExecutorService executorService) {
		super(enabled, command, executorService);
	}

}
