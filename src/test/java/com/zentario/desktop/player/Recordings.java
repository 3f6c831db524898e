package com.zentario.desktop.player;

import com.zentario.desktop.api.DesktopBeanFactory;
import com.zentario.desktop.api.cmd.Command;
import com.zentario.desktop.api.constant.DeskProtocol;
import com.zentario.desktop.api.record.CommandRecorder;
import com.zentario.desktop.api.vo.TransEnvironment;
import com.zentario.desktop.command.CopyCommand;
import com.zentario.desktop.command.CursorCommand;
import com.zentario.desktop.command.RectCommand;
import com.zentario.desktop.command.SizeCommand;
import com.zentario.desktop.command.StringCommand;

import java.io.File;
import java.io.IOException;

/**
 * Makes recordings with the recorder itself, for the tests of recording and playback.
 */
public final class Recordings {

	private Recordings() {
	}

	/**
	 * A 64x48 desktop: red ground, a green square at (8,8) copied to (32,24).
	 */
	public static Command[] desktop() {
		return new Command[] { new SizeCommand(64, 48), new RectCommand(0, 0, 64, 48, 0xFF0000),
				new RectCommand(8, 8, 16, 16, 0x00FF00), new CopyCommand(8, 8, 16, 16, 32, 24) };
	}

	/**
	 * A 4x30 terminal where "ls -l" is typed at a prompt, then its output follows.
	 */
	public static Command[] terminal() {
		return new Command[] { new SizeCommand(4, 30), new StringCommand(0, 0, 9, 7, 0, "user$ ls "),
				new StringCommand(0, 9, 2, 7, 0, "-l"), new CursorCommand(1, 0, 1, 1),
				new StringCommand(1, 0, 8, 2, 0, "file.txt"), new CursorCommand(2, 0, 1, 1),
				new StringCommand(2, 0, 6, 7, 0, "user$ ") };
	}

	/**
	 * Records the commands 100 ms apart into dir/name.cmddata and closes the file.
	 */
	public static File record(File dir, String name, DeskProtocol protocol, int recordType, Command... commands)
			throws IOException {
		File file = new File(dir, name + ".cmddata");
		CommandRecorder recorder = DesktopBeanFactory.newCommandRecorder(file.getPath());
		TransEnvironment env = new TransEnvironment();
		env.setProtocol(protocol);
		env.setSessionId(7);
		recorder.init(env, null, "consumer-1", recordType);
		long start = System.currentTimeMillis() - 100L * commands.length;
		for (int i = 0; i < commands.length; i++) {
			commands[i].setCreateTime(start + 100L * i);
			recorder.record(commands[i]);
		}
		recorder.close();
		return file;
	}

	public static String metaPath(File cmdFile) {
		return cmdFile.getPath().replace(".cmddata", ".cmdmeta");
	}
}
