package com.jediterm.terminal.ui.settings;

/**
 * Stand-in for the terminal emulator library's settings (not served by any registry). The
 * emulator here has no settings of its own; the object only marks the default ones.
 */
public class DefaultSettingsProvider {
}
