package com.zentario.job;

import com.cloubility.util.concurrent.MixTimeScheduler;
import com.cloubility.util.concurrent.RichTimeScheduler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The process-wide job service, and the scheduler the program runs its background tasks on.
 */
public class DefaultJobService implements JobService {

	private static final Logger log = LoggerFactory.getLogger(DefaultJobService.class);

	private static final DefaultJobService INSTANCE = new DefaultJobService();

	private final RichTimeScheduler timeScheduler = MixTimeScheduler.newCachedThreadPool("Job");

	private final Map<String, JobFuture> jobs = new ConcurrentHashMap<String, JobFuture>();

	private DefaultJobService() {
	}

	public static DefaultJobService getInstance() {
		return INSTANCE;
	}

	public RichTimeScheduler getTimeScheduler() {
		return timeScheduler;
	}

	@Override
	public <T> JobFuture runSequentially(String key, final JobSupport<T> job, final JobListener listener) {
		final String jobId = UUID.randomUUID().toString().replace("-", "");
		final JobFuture future = new JobFuture(jobId, job);
		jobs.put(jobId, future);
		timeScheduler.executeSequentially(key, () -> run(future, job, listener));
		return future;
	}

	@Override
	public JobFuture getJobFuture(String jobId) {
		return jobId == null ? null : jobs.get(jobId);
	}

	private <T> void run(JobFuture future, JobSupport<T> job, final JobListener listener) {
		final String jobId = future.getJobId();
		Result result;
		try {
			if (future.isCancelled()) {
				result = new Result(false, "cancelled", null);
			} else {
				future.setRunner(Thread.currentThread());
				if (listener != null) {
					listener.onStarted(jobId, null);
				}
				T value = job.onRun((completed, total) -> {
					if (listener != null) {
						listener.onProgress(jobId, new Progress(completed, total));
					}
				});
				result = future.isCancelled() ? new Result(false, "cancelled", value) : new Result(true, null, value);
			}
		} catch (Throwable e) {
			if (future.isCancelled()) {
				log.info("job {} cancelled: {}", jobId, e.toString());
				result = new Result(false, "cancelled", null);
			} else {
				log.error("job {} failed", jobId, e);
				result = new Result(false, String.valueOf(e.getMessage()), null);
			}
		} finally {
			future.setDone();
			jobs.remove(jobId);
			// clear an interrupt meant for the job before the thread goes back to the pool
			Thread.interrupted();
		}
		if (listener != null) {
			try {
				listener.onResult(jobId, result);
			} catch (Throwable e) {
				log.error("job listener of {} failed", jobId, e);
			}
		}
	}
}
