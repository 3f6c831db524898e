package com.zentario.desktop.api.sshd.md;

/**
 * One keyboard-interactive prompt of a target SSH server.
 */
public class KeyboardInteractiveInfo {
    private final String prompt;
    private final boolean echo;
    private final int index;

    public KeyboardInteractiveInfo(String prompt, boolean echo, int index) {
        this.prompt = prompt;
        this.echo = echo;
        this.index = index;
    }

    public String getPrompt() {
        return prompt;
    }

    public boolean isEcho() {
        return echo;
    }

    public int getIndex() {
        return index;
    }
}
