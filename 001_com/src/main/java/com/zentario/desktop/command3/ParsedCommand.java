package com.zentario.desktop.command3;

import com.zentario.desktop.core.console.tui.command.action.CommandAction;

/**
 * Result of CommandParser.parse. args is null for commands without arguments and is stored as
 * given, not copied.
 */
public class ParsedCommand {
    private CommandAction action;
    private Object[] args;

    public ParsedCommand(CommandAction action, Object[] args) {
        this.action = action;
        this.args = args;
    }

    public CommandAction getAction() {
        return action;
    }

    public void setAction(CommandAction action) {
        this.action = action;
    }

    public Object[] getArgs() {
        return args;
    }

    public void setArgs(Object[] args) {
        this.args = args;
    }
}
