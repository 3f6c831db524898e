package com.zentario.desktop.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zentario.desktop.api.cmd.Command;
import com.zentario.desktop.api.constant.DeskProtocol;
import com.zentario.desktop.command.Frame;
import com.zentario.desktop.command.ImageChunker;
import com.zentario.desktop.command.SizeCommand;
import com.zentario.desktop.command.StringCommand;
import com.zentario.desktop.core.record.codec.RecordMetaFileBuilder;
import com.zentario.desktop.core.record.codec.RecordMetaParserImpl;
import com.zentario.desktop.player.Recordings;
import com.zentario.desktop.quantize.CommandParser;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Commands drawn to images, and key frames exported as PNG.
 */
class DesktopCommandRendererTest {
	@TempDir
	File dir;

	/** Draws the commands after a round trip through their bytes, as a player reads them. */
	private static DesktopCommandRenderer render(DeskProtocol protocol, Command... commands) throws Exception {
		DesktopCommandRenderer renderer = new DesktopCommandRenderer(protocol);
		for (Command c : commands) {
			renderer.renderCommand(CommandParser.createCommand(c.getDataBuffer(), c.getDataLen(), null, 0));
		}
		return renderer;
	}

	@Test
	void drawsDesktopCommands() throws Exception {
		BufferedImage blue = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
		Graphics g = blue.getGraphics();
		g.setColor(Color.BLUE);
		g.fillRect(0, 0, 16, 16);
		g.dispose();
		Command[] desktop = Recordings.desktop();
		DesktopCommandRenderer renderer = render(DeskProtocol.RDP, desktop[0], desktop[1], desktop[2], desktop[3],
				new Frame(40, 4, new ImageChunker(blue)));
		BufferedImage image = renderer.getScreenImage();
		assertEquals(0x00FF00, image.getRGB(35, 27) & 0xFFFFFF);
		int px = image.getRGB(48, 12);
		assertTrue((px & 0xFF) > 200 && (px >> 16 & 0xFF) < 50, Integer.toHexString(px));
	}

	@Test
	void drawsTerminalTextInWenQuanYiFont() throws Exception {
		assertEquals("WenQuanYi Micro Hei Mono", Font.decode("WenQuanYi Micro Hei Mono-14").getFamily());
		DesktopCommandRenderer renderer = render(DeskProtocol.SSH, new SizeCommand(2, 10),
				new StringCommand(0, 0, 3, 7, 0, "W#M"));
		renderer.getSshRenderer().setUseScreen(true);
		BufferedImage image = renderer.getScreenImage();
		TerminalRenderer terminal = renderer.getSshRenderer();
		assertEquals(10 * terminal.getCharWidth(), image.getWidth());
		int lit = 0;
		for (int y = 0; y < terminal.getCharHeight(); y++) {
			for (int x = 0; x < 3 * terminal.getCharWidth(); x++) {
				lit += (image.getRGB(x, y) & 0xFFFFFF) != 0 ? 1 : 0;
			}
		}
		assertTrue(lit > 20, "text not drawn");
		assertEquals(0, image.getRGB(image.getWidth() - 2, image.getHeight() - 3) & 0xFFFFFF);
	}

	@Test
	void exportsKeyFramesAsPng() throws Exception {
		File f = Recordings.record(dir, "export", DeskProtocol.RDP, 3, Recordings.desktop());
		RecordMetaFileBuilder.main(new String[] { f.getPath() });
		RecordMetaParserImpl.exportKeyFrames(new String[] { f.getPath() });
		BufferedImage png = ImageIO.read(new File(new File(dir, "export"), "0.png"));
		assertEquals(48, png.getHeight());
		assertEquals(0x00FF00, png.getRGB(40, 30) & 0xFFFFFF);
		assertNotEquals(0x00FF00, png.getRGB(4, 4) & 0xFFFFFF);
	}
}
