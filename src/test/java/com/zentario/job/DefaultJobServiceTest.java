package com.zentario.job;

import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

class DefaultJobServiceTest {

	private static class Recorder implements JobListener {
		final List<String> events = new CopyOnWriteArrayList<>();
		final CountDownLatch done = new CountDownLatch(1);
		volatile Result result;

		public void onStarted(String jobId, Object data) {
			events.add("started");
		}

		public void onProgress(String jobId, Progress progress) {
			events.add("progress " + progress);
		}

		public void onResult(String jobId, Result result) {
			this.result = result;
			done.countDown();
		}
	}

	@Test
	void jobsOfOneKeyRunInTurnAndReportToTheirListener() throws Exception {
		JobService service = DefaultJobService.getInstance();
		CountDownLatch release = new CountDownLatch(1);
		List<String> order = new CopyOnWriteArrayList<>();
		Recorder first = new Recorder();
		Recorder second = new Recorder();
		JobFuture f1 = service.runSequentially("k", new JobSupport<String>() {
			protected String onRun(ProgressListener progress) throws Exception {
				release.await(5, TimeUnit.SECONDS);
				progress.onProgress(5, 10);
				order.add("first");
				return "v";
			}
		}, first);
		service.runSequentially("k", new JobSupport<Void>() {
			protected Void onRun(ProgressListener progress) {
				order.add("second");
				throw new IllegalStateException("broken");
			}
		}, second);
		assertSame(f1, service.getJobFuture(f1.getJobId()));
		release.countDown();

		assertTrue(second.done.await(5, TimeUnit.SECONDS));
		assertTrue(first.done.await(5, TimeUnit.SECONDS));
		assertEquals(List.of("first", "second"), order);
		assertEquals(List.of("started", "progress 5/10"), first.events);
		assertTrue(first.result.isSuccess());
		assertEquals("v", first.result.getData());
		assertFalse(second.result.isSuccess());
		assertEquals("broken", second.result.getMsg());
		assertNull(service.getJobFuture(f1.getJobId()));
	}

	@Test
	void cancelInterruptsARunningJob() throws Exception {
		CountDownLatch running = new CountDownLatch(1);
		CountDownLatch interrupted = new CountDownLatch(1);
		Recorder recorder = new Recorder();
		JobFuture future = DefaultJobService.getInstance().runSequentially("c", new JobSupport<Void>() {
			protected Void onRun(ProgressListener progress) throws Exception {
				running.countDown();
				Thread.sleep(10000);
				return null;
			}

			protected void onInterrupt() {
				interrupted.countDown();
			}
		}, recorder);
		assertTrue(running.await(5, TimeUnit.SECONDS));
		assertTrue(future.cancel(true));
		assertTrue(interrupted.await(1, TimeUnit.SECONDS));
		assertTrue(recorder.done.await(5, TimeUnit.SECONDS));
		assertFalse(recorder.result.isSuccess());
		assertFalse(future.cancel(true));
	}

	@Test
	void scheduledTaskRunsAfterItsDelay() throws Exception {
		CountDownLatch ran = new CountDownLatch(1);
		long start = System.nanoTime();
		DefaultJobService.getInstance().getTimeScheduler().schedule("later", ran::countDown, 200L);
		assertTrue(ran.await(5, TimeUnit.SECONDS));
		assertTrue(TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start) >= 190);
	}
}
