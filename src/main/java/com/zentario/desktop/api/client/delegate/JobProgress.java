/*
 * Turns a job's lifecycle callbacks into JobProgress snapshots and pushes them to one consumer,
 * tagging each as STARTED, PROGRESS or RESULT. Each callback builds a fresh object through of,
 * filling only the fields that event carries.
 */
package com.zentario.desktop.api.client.delegate;

import com.zentario.job.JobListener;
import com.zentario.job.Progress;
import com.zentario.job.Result;

import java.util.function.Consumer;

public class JobProgress {

    public enum JobProgressType {
        STARTED, PROGRESS, RESULT
    }

    public String jobId;
    public JobProgressType type;
    public Long completed;
    public Long total;
    public String msg;
    public Object data;
    public Result result;

    /** A job listener that hands each of the job's events to the sink as a JobProgress. */
    public static JobListener listener(Consumer<JobProgress> sink) {
        return new JobListener() {
            @Override
            public void onStarted(String jobId, Object data) {
                sink.accept(of(jobId, JobProgressType.STARTED, null, data, null));
            }

            @Override
            public void onProgress(String jobId, Progress progress) {
                sink.accept(of(jobId, JobProgressType.PROGRESS, progress, null, null));
            }

            @Override
            public void onResult(String jobId, Result result) {
                sink.accept(of(jobId, JobProgressType.RESULT, null, null, result));
            }
        };
    }

    /**
     * Copies completed and total only when progress is given, so STARTED and RESULT snapshots
     * leave them null; msg is never set here. Example: onProgress for job "j1" at 40 of 100 yields
     * type PROGRESS, completed 40, total 100, and null data and result.
     */
    private static JobProgress of(String jobId, JobProgressType type, Progress progress, Object data, Result result) {
        JobProgress p = new JobProgress();
        p.jobId = jobId;
        p.type = type;
        if (progress != null) {
            p.completed = progress.getCompleted();
            p.total = progress.getTotal();
        }
        p.data = data;
        p.result = result;
        return p;
    }
}
