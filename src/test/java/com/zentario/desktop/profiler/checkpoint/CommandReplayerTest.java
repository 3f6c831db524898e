package com.zentario.desktop.profiler.checkpoint;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.zentario.desktop.api.cmd.Command;
import com.zentario.desktop.api.constant.CommandType;
import com.zentario.desktop.api.constant.DeskProtocol;
import com.zentario.desktop.api.handlers.DesktopHandlerFactory;
import com.zentario.desktop.api.profiler.DesktopDebugConfig;
import com.zentario.desktop.player.Recordings;
import com.zentario.desktop.task.pool.ResolvingPropertyService;

import java.io.File;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A recording replayed as a desktop.
 */
class CommandReplayerTest {
	private static final CommandType[] TYPES = { CommandType.SIZE_CMD, CommandType.RECT_CMD, CommandType.RECT_CMD,
			CommandType.COPY_CMD, CommandType.STATE_CMD };

	@TempDir
	File dir;

	@Test
	void replaysRecordingForEachRound() throws Exception {
		Properties props = new Properties();
		props.setProperty("cmdProfiler.basePath", dir.getPath() + "/");
		DesktopHandlerFactory.registerPropertyService(new ResolvingPropertyService(props, v -> v));
		Recordings.record(dir, "desk", DeskProtocol.RDP, 3, Recordings.desktop());

		DesktopDebugConfig config = new DesktopDebugConfig();
		config.setCmdRecordFile("desk.cmddata");
		config.setRoundCount(2);
		config.setSimulateSpeed(8f);
		CommandReplayer replayer = new CommandReplayer(config);
		replayer.connect();
		for (int round = 0; round < 2; round++) {
			for (int i = 0; i < 5; i++) {
				Command c = replayer.nextInstruction(false);
				assertEquals(round * 5 + i, c.getIndex());
				assertEquals(TYPES[i], c.getType());
			}
			if (round == 0) {
				assertNull(replayer.nextInstruction(false)); // the next round starts
			}
		}
		assertEquals(64, replayer.getWidth());
		assertEquals(0x00FF00, replayer.loadScreenShot().getRGB(40, 30) & 0xFFFFFF);
		replayer.disconnect(false);
		assertFalse(replayer.isConnected());
	}
}
