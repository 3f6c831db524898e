package com.zentario.desktop.api.client.ssh;

/**
 * The host's check of an approval code: whether it passed, and the approval steps.
 */
public class CheckPermitResult {
    private boolean success;
    private int total;
    private int current;

    public boolean isSuccess() {
        return success;
    }

    public int getTotal() {
        return total;
    }

    public int getCurrent() {
        return current;
    }
}
