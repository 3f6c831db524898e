package com.jediterm.terminal;

import com.zentario.desktop.api.cmd.Command;

import java.awt.Dimension;
import java.io.IOException;

/**
 * Stand-in for the terminal emulator library's connector (not served by any registry): the byte
 * channel between the emulator and a remote shell, written from the project's callers. The emulator
 * reads the shell's output through read, and hands its drawing commands back through fireNewCommand.
 */
public interface TtyConnector {
	boolean init();

	void close();

	void resize(Dimension termSize, Dimension pixelSize);

	String getName();

	int read(char[] buf, int offset, int length) throws IOException;

	void write(byte[] bytes) throws IOException;

	void write(String string) throws IOException;

	void setCharset(String charset);

	void fireNewCommand(Command command);

	void logOffClose();

	void fireInputPos();

	void fireInputEnd();

	void fireInputCancel();
}
