/*
 * Builds a fresh NativeSshCommand for each shell request, giving every one the shared job pool and
 * the same keepSession setting, which decides whether closing the command also closes its channel
 * and session.
 */
package com.zentario.desktop.ssh;

import com.zentario.desktop.api.service.JobPoolingService;

import org.apache.sshd.common.Factory;
import org.apache.sshd.server.command.Command;

public class SessionCommandFactory implements Factory<Command> {

    private JobPoolingService jobPool;

    private boolean keepSession;

    public SessionCommandFactory(JobPoolingService jobPool, boolean keepSession) {
        this.jobPool = jobPool;
        this.keepSession = keepSession;
    }

    public Command newCommand() {
        NativeSshCommand command = new NativeSshCommand(jobPool);
        command.setKeepSession(keepSession);
        return command;
    }

    @Override
    public Command create() {
        return newCommand();
    }
}
