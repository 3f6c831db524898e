package com.zentario.desktop.api.client.delegate;

import com.zentario.job.Result;

public class JobProgress {

    public enum JobProgressType {
        STARTED, PROGRESS, RESULT
    }

    /**
     * Plain holder with public fields; nothing here keeps completed within total.
     */
    public String jobId;
    public JobProgressType type;
    public Long completed;
    public Long total;
    public String msg;
    public Object data;
    public Result result;
}
