package com.zentario.desktop.api.client.ssh;

/**
 * An approver's reply to a command permit. result: 0 agreed, 1 refused, 2 timed out; total and
 * current count the approval steps.
 */
public class ReplyPermitRequest {
    private int permit;
    private int result;
    private int total;
    private int current;
    private String msg;

    public int getPermit() {
        return permit;
    }

    public int getResult() {
        return result;
    }

    public int getTotal() {
        return total;
    }

    public int getCurrent() {
        return current;
    }

    public String getMsg() {
        return msg;
    }
}
