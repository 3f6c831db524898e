package com.zentario.desktop.player;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zentario.desktop.api.DesktopBeanFactory;
import com.zentario.desktop.api.constant.DeskProtocol;
import com.zentario.desktop.api.record.RecordPlayer;
import com.zentario.desktop.api.record.ThumbCacheManager;
import com.zentario.desktop.core.record.codec.RecordMetaFileBuilder;
import com.zentario.desktop.filetransfer.zmodem.ScreenBuffer;
import com.zentario.files.nfs.LocalCloudFile;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Playback of recordings made by the recorder, with their meta files.
 */
class RecordPlayerTest {
	@TempDir
	File dir;

	private RecordPlayer open(DeskProtocol protocol) throws Exception {
		File f = Recordings.record(dir, protocol.value(), protocol, 3,
				protocol == DeskProtocol.SSH ? Recordings.terminal() : Recordings.desktop());
		RecordMetaFileBuilder.main(new String[] { f.getPath() });
		RecordPlayer player = DesktopBeanFactory.newRecordPlayer();
		player.open(new LocalCloudFile(f.getPath()), new LocalCloudFile(Recordings.metaPath(f)));
		return player;
	}

	@Test
	void playsPausesAndSeeks() throws Exception {
		RecordPlayer player = open(DeskProtocol.RDP);
		try {
			assertTrue(player.getTotalTime() >= 400);
			player.play();
			long deadline = System.currentTimeMillis() + 5000;
			while (player.getCmdIndex() < 4 && System.currentTimeMillis() < deadline) {
				Thread.sleep(20);
			}
			assertEquals(4, player.getCmdIndex());
			player.pause();
			assertFalse(player.isPlaying());
			BufferedImage image = player.getScreenImage();
			assertEquals(64, image.getWidth());
			assertEquals(0x00FF00, image.getRGB(40, 30) & 0xFFFFFF); // the copied square
			assertEquals(0xFF0000, image.getRGB(60, 5) & 0xFFFFFF);

			player.locateToCmdIndex(1);
			assertEquals(1, player.getCmdIndex());
			assertEquals(0xFF0000, player.getScreenImage().getRGB(10, 10) & 0xFFFFFF);
			player.locateToTime(250);
			assertEquals(2, player.getCmdIndex());
			assertEquals(0x00FF00, player.getScreenImage().getRGB(10, 10) & 0xFFFFFF);
			assertEquals(0xFF0000, player.getScreenImage().getRGB(40, 30) & 0xFFFFFF);
		} finally {
			player.close();
		}
	}

	@Test
	void masksTextInDesensitizedRange() throws Exception {
		RecordPlayer player = open(DeskProtocol.SSH);
		try {
			player.setDesensitizeInfo(new long[] { 2, 2 });
			player.locateToCmdIndex(6);
			ScreenBuffer screen = player.getCommandRendererImpl().getSshRenderer().getScreen();
			assertEquals("user$ ls **", screen.lineText(0));
			assertEquals("file.txt", screen.lineText(1));
			player.setShowOrigin(true);
			assertEquals("user$ ls -l", screen.lineText(0));
		} finally {
			player.close();
		}
	}

	@Test
	void cachesKeyFrameThumbnails() throws Exception {
		RecordPlayer player = open(DeskProtocol.RDP);
		String uuid = UUID.randomUUID().toString();
		try {
			byte[] thumb = player.getRecordMetaStore().getKeyFrameThumbnailData(0, 64, 24);
			assertTrue(thumb.length > 0);
			ThumbCacheManager.saveThumbToCache(uuid, thumb);
			assertArrayEquals(thumb, ThumbCacheManager.getThumbFromCache(uuid));
			assertEquals(32, player.getRecordMetaStore().getKeyFrameThumbnail(0, 64, 24).getWidth());
		} finally {
			ThumbCacheManager.cleanThumbFile(uuid);
			player.close();
		}
	}
}
