package com.zentario.desktop.api.event.script;

/**
 * Status of a script run, reported to the host through CloudDesktopHandler.reportShellStatus.
 */
public class ExecuteEvent {
}
