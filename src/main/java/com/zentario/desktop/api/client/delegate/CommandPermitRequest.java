package com.zentario.desktop.api.client.delegate;

/**
 * The reply to a command permit passed on to a delegate client (type 41, JSON).
 */
public class CommandPermitRequest {
    private int permit;
    private int result;
    private int total;
    private int current;
    private String msg;

    public CommandPermitRequest(int permit, int result, int total, int current, String msg) {
        this.permit = permit;
        this.result = result;
        this.total = total;
        this.current = current;
        this.msg = msg;
    }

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
