/*
 * Keeps pending requests keyed by id, and separately the ids in the order they were first
 * completed. Only update adds to that order, so size and getIdAt see completed requests only,
 * while get, contains and getTag see every stored request.
 */
package com.zentario.desktop.net.stream;

import java.util.Hashtable;
import java.util.Vector;

class RequestTable {
    protected Hashtable requests;
    protected Vector order;

    public RequestTable() {
        // With load factor 0.25 the threshold is 64 * 0.25 = 16, so the table rehashes once 16
        // entries are stored and another is added.
        requests = new Hashtable(64, (float) 0.25);
        order = new Vector(32, 8);
    }

    public void add(PendingRequest r) {
        Integer id = new Integer(r.getId());
        requests.put(id, r);
    }

    /**
     * command becomes the name and options the value, the two fields that matches compares. As
     * with add, an existing entry with the same id is replaced.
     */
    public void put(int id, String command, String tag, String options) {
        Integer id2 = new Integer(id);
        requests.put(id2, new PendingRequest(id, command, options, tag));
    }

    public boolean contains(int id) {
        return requests.containsKey(new Integer(id));
    }

    public PendingRequest get(int id) {
        return (PendingRequest) requests.get(new Integer(id));
    }

    public String getTag(int id) {
        PendingRequest req = (PendingRequest) requests.get(new Integer(id));
        return (req == null) ? null : req.getTag();
    }

    public boolean update(PendingRequest r) {
        boolean ret;
        Integer id = new Integer(r.getId());
        PendingRequest request = (PendingRequest) requests.get(id);
        if (request == null) {
            return false;
        }

        ret = request.complete(r);
        // The contains check keeps an id from being listed twice when an already completed request
        // is updated again.
        if (ret && !order.contains(id)) {
            order.addElement(id);
        }

        return ret;
    }

    public boolean isFinished(int id) {
        PendingRequest r = (PendingRequest) requests.get(new Integer(id));
        if (r == null) {
            return false;
        }
        return r.isFinished();
    }

    public int size() {
        return order.size();
    }

    public int getIdAt(int i) {
        int id;
        try {
            id = ((Integer) order.elementAt(i)).intValue();
        } catch (ArrayIndexOutOfBoundsException ex) {
            // Out-of-range indexes, negative ones included, return 0 instead of throwing.
            id = 0;
        }
        return id;
    }
}
