/*
 * Contract for running a Command2 with optional arguments and a boolean result, translating a
 * template from a variable and a command, and closing.
 */
package com.zentario.desktop.twofactor.callback;

public interface CommandHandler {
    boolean execute(Command2 command, Object... value);

    String translate(String tpl, String var, String cmd);

    void close();

    /**
     * 支持的命令
     */
    enum Command2 {
        help,
        q, exit, reload,
        number, setTeam, setFilter,
        bell, setLang, setNumber,
        setRecursion, myNameIsDBFarmer,
    }
}
