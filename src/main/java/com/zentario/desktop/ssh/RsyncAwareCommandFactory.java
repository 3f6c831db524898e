/*
 * Picks the command that serves an SSH exec request, with one executor shared by all of them. An
 * empty command yields null, and a command the custom factory accepts goes to that factory first;
 * otherwise a command that starts with "rsync " in any letter case runs as a DefaultExecCommand
 * governed by rsyncWritable, and any other as an ExecCommand governed by shellAllowed.
 */
package com.zentario.desktop.ssh;

import com.zentario.desktop.core.ssh.custom.CustomCommandFactory;
import com.zentario.desktop.terminal.exec.DefaultExecCommand;
import com.zentario.desktop.terminal.exec.ExecCommand;
import com.zentario.desktop.util.StringUtils2;

import org.apache.sshd.common.util.threads.CloseableExecutorService;
import org.apache.sshd.server.command.Command;
import org.apache.sshd.server.command.CommandFactory;

public class RsyncAwareCommandFactory implements CommandFactory {

    private static final String RSYNC_PREFIX = "rsync ";

    private CloseableExecutorService executor;

    private CustomCommandFactory customFactory = null;

    /**
     * Both flags stay false until their setters run.
     */
    private boolean rsyncWritable;
    private boolean shellAllowed;

    public RsyncAwareCommandFactory(CloseableExecutorService executor) {
        this.executor = executor;
    }

    @Override
    public Command createCommand(String command) {
        if (StringUtils2.isEmpty(command)) {
            return null;
        }

        if (customFactory != null && customFactory.isSupportedCommand(command)) {
            return customFactory.createCommand(command);
        }

        // Example: "RSYNC --server x" matches, but a bare "rsync" without the space does not.
        if (command.toLowerCase().startsWith(RSYNC_PREFIX)) {
            return new DefaultExecCommand(rsyncWritable, command, executor);
        } else {
            return new ExecCommand(shellAllowed, command, executor);
        }
    }

    public void setCustomFactory(CustomCommandFactory customFactory) {
        this.customFactory = customFactory;
    }

    public void setShellAllowed(boolean shellAllowed) {
        this.shellAllowed = shellAllowed;
    }

    public void setRsyncWritable(boolean rsyncWritable) {
        this.rsyncWritable = rsyncWritable;
    }
}
