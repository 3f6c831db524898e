package com.zentario.desktop.core.ssh.custom;

import org.apache.sshd.server.command.Command;

/**
 * Exec requests that a plug-in serves itself, before rsync and plain commands are relayed.
 */
public interface CustomCommandFactory {
	boolean isSupportedCommand(String command);

	Command createCommand(String command);
}
