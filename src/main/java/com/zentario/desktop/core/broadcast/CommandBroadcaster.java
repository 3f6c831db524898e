package com.zentario.desktop.core.broadcast;

import com.zentario.desktop.api.cmd.Command;

/**
 * Hands a command to every consumer of a session.
 */
public interface CommandBroadcaster {

    void broadcastCommand(Command command);
}
