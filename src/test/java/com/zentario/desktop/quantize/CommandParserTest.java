package com.zentario.desktop.quantize;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zentario.desktop.api.cmd.Command;
import com.zentario.desktop.api.constant.CommandType;
import com.zentario.desktop.api.constant.DeskProtocol;
import com.zentario.desktop.cache.DesktopCommandRenderer;
import com.zentario.desktop.command.BatchCommand;
import com.zentario.desktop.command.CmdInstruction;
import com.zentario.desktop.command.CopyCommand;
import com.zentario.desktop.command.DisconnectCommand;
import com.zentario.desktop.command.Frame;
import com.zentario.desktop.command.ImageChunker;
import com.zentario.desktop.command.MenuCacheCommand;
import com.zentario.desktop.command.MessageCommand;
import com.zentario.desktop.command.RawCommand;
import com.zentario.desktop.command.RegionCommand;
import com.zentario.desktop.command.SizeCommand;
import com.zentario.desktop.filetransfer.zmodem.ScreenBuffer;
import com.zentario.desktop.io.DataReader;
import com.zentario.desktop.io.DataWriter;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The command wire format and the encoding of screen tiles.
 */
class CommandParserTest {

	private static byte[] bytes(Command c) throws Exception {
		return Arrays.copyOf(c.getDataBuffer(), c.getDataLen());
	}

	@Test
	void readsCreatesAndClonesCommands() throws Exception {
		ScreenBuffer screen = new ScreenBuffer();
		screen.resize(0, 2, 8, false);
		screen.putText(1, 2, "ok", 2, 0);
		CmdInstruction disk = new CmdInstruction("ls", 12);
		disk.success();
		disk.writeUTF("/home");
		Command[] commands = { new SizeCommand(800, 600), new CopyCommand(1, 2, 3, 4, 5, 6),
				new MessageCommand(MessageCommand.truncate("hello")), new DisconnectCommand("bye"), disk,
				new MenuCacheCommand(2, new int[] { 0x123456, 0xABCDEF }), screen.getSnapshot(),
				new Frame(3, 4, new ImageChunker(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB))) };
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DataWriter writer = new DataWriter(out);
		for (Command c : commands) {
			writer.writeMedium(0);
			writer.writeMedium(c.getDataLen());
			writer.write(bytes(c));
		}
		writer.writeMedium(0);
		writer.writeMedium(0);
		writer.flush();

		DataReader reader = new DataReader(new ByteArrayInputStream(out.toByteArray()));
		for (Command c : commands) {
			Command read = CommandParser.readCommand(reader);
			assertEquals(c.getType(), read.getType());
			assertArrayEquals(bytes(c), bytes(read));
		}
		assertThrows(QuantizeFailure.class, () -> CommandParser.readCommand(reader));

		CopyCommand copy = (CopyCommand) CommandParser.createCommand(bytes(commands[1]), commands[1].getDataLen(), null, 0);
		assertEquals(new java.awt.Rectangle(1, 2, 3, 4), copy.getSourceRect());
		assertEquals(new java.awt.Rectangle(5, 6, 3, 4), copy.getBounds());
		assertEquals(new java.awt.Rectangle(3, 4, 8, 8), ((Frame) CommandParser.createCommand(bytes(commands[7]), commands[7].getDataLen(), null, 0)).getBounds());

		commands[0].setIndex(42);
		Command clone = CommandParser.cloneCommand(commands[0]);
		assertEquals(42, clone.getIndex());
		assertEquals(commands[0].getCreateTime(), clone.getCreateTime());
		assertArrayEquals(bytes(commands[0]), bytes(clone));

		byte[] unknown = { 0x7F, 0x00, 0 };
		assertThrows(RuntimeException.class, () -> CommandParser.createCommand(unknown, 3, null, 0));
		// one valid byte holds no type id, whatever the array has past it
		assertThrows(RuntimeException.class, () -> CommandParser.createCommand(new byte[] { 0, 0x12 }, 1, null, 0));

		// a batch's bytes are read back as a batch
		Command batch = new BatchCommand();
		assertEquals(CommandType.BATCH_CMD, new RawCommand(bytes(batch), 0, batch.getDataLen()).getType());
	}

	@Test
	void encodesTilesThatDrawTheFrames() throws Exception {
		BufferedImage stripes = new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB);
		BufferedImage photo = new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < 32; y++) {
			for (int x = 0; x < 32; x++) {
				stripes.setRGB(x, y, x < 16 ? 0x000080 : 0xFFFFFF);
				photo.setRGB(x, y, (x * 8) << 16 | (y * 8) << 8 | ((x * y) & 0xFF));
			}
		}
		List<RegionCommand> tiles = new TileEncoder().encodeTilesGrouped(
				Arrays.asList(new Frame(0, 0, new ImageChunker(stripes)), new Frame(32, 0, new ImageChunker(photo))));
		assertEquals(2, tiles.size());

		DesktopCommandRenderer renderer = new DesktopCommandRenderer(DeskProtocol.RDP);
		renderer.renderCommand(new SizeCommand(64, 32));
		for (RegionCommand tile : tiles) {
			renderer.renderCommand(CommandParser.createCommand(bytes(tile), tile.getDataLen(), null, 0));
		}
		BufferedImage screen = renderer.getScreenImage();
		for (int y = 0; y < 32; y++) {
			for (int x = 0; x < 32; x++) {
				assertEquals(stripes.getRGB(x, y), screen.getRGB(x, y));
				int expect = photo.getRGB(x, y), got = screen.getRGB(32 + x, y);
				assertTrue(Math.abs((expect >> 16 & 0xFF) - (got >> 16 & 0xFF)) < 48, "jpeg tile at " + x + "," + y);
			}
		}
	}
}
