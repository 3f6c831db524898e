package com.zentario.desktop.command2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zentario.desktop.api.handlers.DesktopHandlerFactory;
import com.zentario.desktop.task.pool.ResolvingPropertyService;

import java.io.File;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Internal events recorded to a file and read back.
 */
class EventRecorderTest {
	@TempDir
	File dir;

	@Test
	void recordsEventsReadBackInOrder() throws Exception {
		Properties props = new Properties();
		props.setProperty("desktopEventRecorder.enabled", "true");
		props.setProperty("cmdRecorder.basePath", dir.getPath() + "/");
		DesktopHandlerFactory.registerPropertyService(new ResolvingPropertyService(props, v -> v));

		EventRecorder recorder = new EventRecorder("s1/events.data");
		recorder.start();
		assertTrue(recorder.isEnabled());
		recorder.record(new FrameRequestArriveCommand("client", "req"));
		recorder.record(new DataSendEndCommand("consumer", 3, 4096L, "sent"));
		recorder.record(new FeedConsumerEndCommand(5, 6, "fed"));
		recorder.stop();

		EventFileReader reader = new EventFileReader();
		assertTrue(reader.load(new File(dir, "s1/events.data").getPath()));
		assertEquals("s1/events.data", reader.getHeader());
		assertEquals(3, reader.size());
		assertEquals(CommandType2.FRAME_REQUEST_ARRIVE, reader.getEvent(0).getType());
		assertEquals("sent", reader.getEvent(1).getTag());
		assertEquals(CommandType2.FEED_CONSUMER_END, reader.getEvent(2).getType());
	}
}
