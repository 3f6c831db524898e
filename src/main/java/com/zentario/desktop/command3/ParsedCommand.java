/*
 * Pairs a command with its arguments as built by CommandParser.parse; args is null for the
 * fixed-word commands and a positional array for set and number commands.
 */
package com.zentario.desktop.command3;

import com.zentario.desktop.twofactor.callback.CommandHandler.Command2;

public class ParsedCommand {
    private Command2 action;
    private Object[] args;

    public ParsedCommand(Command2 action, Object[] args) {
        this.action = action;
        this.args = args;
    }

    public Command2 getAction() {
        return action;
    }

    public void setAction(Command2 action) {
        this.action = action;
    }

    public Object[] getArgs() {
        return args;
    }

    public void setArgs(Object[] args) {
        this.args = args;
    }
}
