package com.zentario.desktop.cmdstats;

import com.zentario.desktop.api.client.Client;
import com.zentario.desktop.api.cmd.Command;
import com.zentario.desktop.api.consumer.CloudConsumer;
import com.zentario.desktop.command2.EventRecorder;
import com.zentario.desktop.profiler.checkpoint.CmdStepProfiler;

/**
 * Listen on and capture commands.
 */
public interface CommandSink {

    /**
     * On command received
     */
    void onCommand(Command cmd);

    /**
     * Attach a consumer
     */
    void attachConsumer(CloudConsumer c);

    /**
     * Attach a client
     */
    void attachClient(Client client);

    void reset();

    void detachConsumer(CloudConsumer c);

    void releaseConsumer(CloudConsumer c);

    void setEnabled(boolean b);

    void setClipping(boolean b);

    boolean isBusy();

    void setCompressed(boolean b);

    /**
     * The parameter name gives the unit as seconds.
     */
    void setTimeout(long secs);

    void setLevel(int level);

    void attachProfiler(CmdStepProfiler p);

    void attachRecorder(EventRecorder recorder);

    boolean isActive();
}
