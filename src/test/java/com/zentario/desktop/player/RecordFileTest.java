package com.zentario.desktop.player;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zentario.desktop.api.DesktopBeanFactory;
import com.zentario.desktop.api.cmd.Command;
import com.zentario.desktop.api.constant.CommandType;
import com.zentario.desktop.api.constant.DeskProtocol;
import com.zentario.desktop.api.record.CommandRecorder;
import com.zentario.desktop.api.record.CommandStore;
import com.zentario.desktop.api.record.CommandStoreFactory;
import com.zentario.desktop.api.record.RecordMetaStore;
import com.zentario.desktop.api.record.codec.RecordCodecException;
import com.zentario.desktop.api.vo.DeskCommandHis;
import com.zentario.desktop.api.vo.TransEnvironment;
import com.zentario.desktop.command.RawDataCommand;
import com.zentario.desktop.command.StateCommand;
import com.zentario.desktop.core.record.codec.RecordMetaFileBuilder;
import com.zentario.files.nfs.LocalCloudFile;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Command files: recording, repair of a file cut short, and the meta file with key frames.
 */
class RecordFileTest {
	@TempDir
	File dir;

	private static CommandStore open(File f) throws Exception {
		return CommandStoreFactory.get(new LocalCloudFile(f.getPath()));
	}

	@Test
	void recordsSingleBlockAndPacketRecords() throws Exception {
		for (int type : new int[] { 1, 3 }) {
			File f = Recordings.record(dir, "t" + type, DeskProtocol.RDP, type, Recordings.desktop());
			CommandStore store = open(f);
			assertEquals(type, store.getHeader().getRecordType());
			assertEquals(DeskProtocol.RDP, store.getHeader().getProtocol());
			assertEquals(5, store.getCommandSize()); // 4 commands and the closing state
			assertEquals(CommandType.COPY_CMD, store.getCommand(3).getType());
			assertEquals(CommandType.STATE_CMD, store.getCommand(4).getType());
			assertEquals(100, store.getCommand(2).getCreateTime() - store.getCommand(1).getCreateTime());
			CommandStoreFactory.put(store, true);
		}

		File f = new File(dir, "packets.cmddata");
		CommandRecorder recorder = DesktopBeanFactory.newCommandRecorder(f.getPath());
		TransEnvironment env = new TransEnvironment();
		env.setProtocol(DeskProtocol.VNC);
		recorder.init(env, null, "c", 2);
		recorder.recordPacket(new byte[] { 9, 1, 2, 3 }, 1, 3, 0.5f, 0, 0, 0, 0);
		recorder.recordPacket(new byte[] { 4, 5 }, 0, 2, 1f, 0, 0, 0, 0);
		recorder.close();
		CommandStore store = open(f);
		assertEquals(4, store.getCommandSize()); // 1 + 2 entries for the packets, then the state
		assertArrayEquals(new byte[] { 1, 2, 3 }, ((RawDataCommand) store.getCommand(0)).getData());
		assertArrayEquals(new byte[] { 4, 5 }, ((RawDataCommand) store.getCommand(2)).getData());
		assertEquals(CommandType.STATE_CMD, store.getCommand(3).getType());
		CommandStoreFactory.put(store, true);
	}

	@Test
	void deflatesBlocksOfManyCommands() throws Exception {
		Command[] states = new Command[300];
		for (int i = 0; i < states.length; i++) {
			states[i] = new StateCommand("state " + (i % 3));
		}
		File f = Recordings.record(dir, "many", DeskProtocol.RDP, 3, states);
		assertTrue(f.length() < 300 * 10, "block not deflated: " + f.length());
		CommandStore store = open(f);
		assertEquals(301, store.getCommandSize());
		assertEquals(CommandType.STATE_CMD, store.getCommand(299).getType());
		CommandStoreFactory.put(store, true);
	}

	@Test
	void secondRecorderLeavesFileBeingRecorded() throws Exception {
		File f = new File(dir, "busy.cmddata");
		TransEnvironment env = new TransEnvironment();
		env.setProtocol(DeskProtocol.RDP);
		CommandRecorder first = DesktopBeanFactory.newCommandRecorder(f.getPath());
		first.init(env, null, "c", 3);
		byte[] header = Files.readAllBytes(f.toPath());
		assertThrows(IOException.class, () -> DesktopBeanFactory.newCommandRecorder(f.getPath()).init(env, null, "c", 3));
		assertArrayEquals(header, Files.readAllBytes(f.toPath()));
		first.close();
	}

	@Test
	void repairsFileCutShort() throws Exception {
		File f = Recordings.record(dir, "cut", DeskProtocol.RDP, 1, Recordings.desktop());
		try (RandomAccessFile raf = new RandomAccessFile(f, "rw")) {
			raf.seek(raf.length() - 12);
			raf.setLength(raf.readLong() - 2); // summary gone, last record cut
		}
		assertThrows(RecordCodecException.class, () -> open(f));

		RecordFileRepairer.main(new String[] { f.getPath() });

		CommandStore store = open(f);
		assertEquals(4, store.getCommandSize());
		assertEquals(CommandType.COPY_CMD, store.getCommand(3).getType());
		CommandStoreFactory.put(store, true);
		// an intact file is left as it is
		long len = f.length();
		assertTrue(DesktopBeanFactory.newCmdFileParser().process(new LocalCloudFile(f.getPath(), "rw")));
		assertEquals(len, f.length());
	}

	@Test
	void buildsMetaFileWithKeyFrames() throws Exception {
		for (DeskProtocol protocol : new DeskProtocol[] { DeskProtocol.RDP, DeskProtocol.SSH }) {
			boolean ssh = protocol == DeskProtocol.SSH;
			File f = Recordings.record(dir, protocol.value(), protocol, 3,
					ssh ? Recordings.terminal() : Recordings.desktop());
			RecordMetaFileBuilder.main(new String[] { f.getPath() });
			File meta = new File(Recordings.metaPath(f));
			assertTrue(meta.length() > 0);

			CommandStore store = open(f);
			RecordMetaStore metaStore = DesktopBeanFactory.newRecordMetaStore();
			metaStore.init(new LocalCloudFile(meta.getPath()), store);
			assertEquals(1, metaStore.getKeyFrameCount());
			assertEquals(ssh ? 30 : 64, metaStore.getKeyFrameInfo(0).width);
			List<DeskCommandHis> history = metaStore.getCommandHisList();
			if (ssh) {
				assertEquals(1, history.size());
				assertEquals("ls -l", history.get(0).getCommand());
			}
			assertFalse(metaStore.getKeyFrameImage(0) == null);
			metaStore.close();

			// a meta file cut short, without its footer, is refused when opened
			try (RandomAccessFile raf = new RandomAccessFile(meta, "rw")) {
				raf.setLength(raf.length() - 4);
			}
			LocalCloudFile cut = new LocalCloudFile(meta.getPath());
			assertThrows(RecordCodecException.class, () -> DesktopBeanFactory.newRecordMetaStore().init(cut, store));
			cut.close();
			CommandStoreFactory.put(store, true);
		}
	}
}
