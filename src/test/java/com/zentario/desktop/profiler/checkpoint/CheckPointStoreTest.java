package com.zentario.desktop.profiler.checkpoint;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zentario.desktop.api.profiler.CheckPoint;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Check points of replayed recordings, kept in a ".check" file beside the recording.
 */
class CheckPointStoreTest {
	@TempDir
	File dir;

	private static CheckPoint point(String name, long cmdIndex) {
		CheckPoint cp = new CheckPoint();
		cp.setName(name);
		cp.setCmdIndex(cmdIndex);
		return cp;
	}

	@Test
	void savesAndLoadsCheckPoints() {
		CheckPointStore store = new CheckPointStore();
		String file = store.guestCheckPointFile(new File(dir, "desk.cmddata").getPath());
		assertTrue(file.endsWith("desk.check"));
		store.addCheckPoint(point("late", 30));
		store.addCheckPoint(point("early", 10));
		assertTrue(store.save(file));

		CheckPointStore loaded = new CheckPointStore();
		assertTrue(loaded.load(file));
		assertEquals(2, loaded.getCheckPointList().size());
		assertEquals("early", loaded.getCheckPointList().get(0).getName());
		assertEquals(1, loaded.getCheckPoint(30).getId());
		assertTrue(loaded.isLastCheckPoint(loaded.getCheckPoint(30)));

		loaded.clearAll();
		assertFalse(loaded.save(file)); // nothing left: the file goes
		assertFalse(new File(file).exists());
		assertFalse(loaded.load(file));
	}
}
