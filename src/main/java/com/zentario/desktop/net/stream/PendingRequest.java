/*
 * Records one request by id, name, value and optional tag, plus a finished flag that complete sets
 * once a reply with the same id, name and value arrives.
 */
package com.zentario.desktop.net.stream;

class PendingRequest {
    protected int id;

    protected String name;

    protected String value;
    
    protected String tag;

    protected boolean finished;

    public PendingRequest(int id, String name, String value, String tag) {
        this.id = id;
        this.name = name;
        this.value = value;
        this.tag = tag;
        this.finished = false;
    }

    public PendingRequest(int id, byte[] name, byte[] value) {
        this.id = id;
        // String(byte[]) decodes with the platform default charset.
        this.name = new String(name);
        this.value = new String(value);
        this.tag = null;
        this.finished = false;
    }

    public int getId() {
        return id;
    }
    
    public String getTag() {
        return tag;
    }

    public boolean isFinished() {
        return finished;
    }

    public void markFinished() {
        this.finished = true;
    }

    public boolean matches(PendingRequest request) {
        if ((request == null) || (this.id != request.id)) {
            return false;
        }
        return name.equals(request.name) && value.equals(request.value);
    }

    /**
     * Returns the flag, not the match result, so once an earlier reply has completed the request,
     * a non-matching reply still gets true.
     */
    public boolean complete(PendingRequest request) {
        if (this.matches(request)) {
            this.markFinished();
        }
        return this.isFinished();
    }
}
