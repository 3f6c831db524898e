package com.zentario.desktop.core.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zentario.desktop.api.cmd.Command;
import com.zentario.desktop.api.constant.CommandType;
import com.zentario.desktop.api.constant.DeskProtocol;
import com.zentario.desktop.api.vo.RecordInfo;
import com.zentario.desktop.api.vo.TransEnvironment;
import com.zentario.desktop.cache.DesktopCommandRenderer;
import com.zentario.desktop.command.MessageCommand;
import com.zentario.desktop.command.PlayInfoCommand;
import com.zentario.desktop.command.SizeCommand;
import com.zentario.desktop.player.Recordings;
import com.zentario.desktop.quantize.CommandParser;
import com.zentario.desktop.util.JsonUtils;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A recording played to a browser: the meta file is made on open, and a seek sends the play
 * state, the size and the screen as tiles that draw the same picture.
 */
class RecordPlayerClientTest {
	@TempDir
	File dir;

	@Test
	void seekSendsScreenAsTiles() throws Exception {
		File f = Recordings.record(dir, "rdp", DeskProtocol.RDP, 3, Recordings.desktop());
		TransEnvironment env = new TransEnvironment();
		env.setRecordInfo(JsonUtils.fromJsonOrNull("{\"recordFile\":" + JsonUtils.toJsonValue(f.getPath()) + "}", RecordInfo.class));
		List<Command> broadcast = new ArrayList<>();
		RecordPlayerClient client = new RecordPlayerClient(env, broadcast::add);
		client.open();
		try {
			assertTrue(broadcast.get(0) instanceof MessageCommand);
			assertTrue(new File(Recordings.metaPath(f)).exists());

			client.locateToCmdIndex(4, 0);
			List<Command> sent = new ArrayList<>();
			for (Command c; (c = client.nextInstruction(false)) != null;) {
				sent.add(c);
			}
			assertTrue(sent.get(0) instanceof PlayInfoCommand);
			assertTrue(sent.get(1) instanceof SizeCommand);
			DesktopCommandRenderer renderer = new DesktopCommandRenderer(DeskProtocol.RDP);
			int tiles = 0;
			for (Command c : sent.subList(1, sent.size())) {
				tiles += c.getType() == CommandType.SIZE_CMD ? 0 : 1;
				renderer.renderCommand(CommandParser.createCommand(c.getDataBuffer(), c.getDataLen(), null, 0));
			}
			assertTrue(tiles > 0);
			BufferedImage image = renderer.getScreenImage();
			assertEquals(64, image.getWidth());
			assertNear(0x00FF00, image.getRGB(40, 30));
			assertNear(0xFF0000, image.getRGB(60, 5));
		} finally {
			client.disconnect(true);
		}
	}

	/** JPEG tiles are lossy: each channel within 40 of the recorded colour. */
	private static void assertNear(int rgb, int px) {
		for (int shift = 0; shift <= 16; shift += 8) {
			assertTrue(Math.abs((rgb >> shift & 0xFF) - (px >> shift & 0xFF)) < 40, Integer.toHexString(px));
		}
	}
}
