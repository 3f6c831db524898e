/*
 * Keeps a set of SizeCmdListener objects and fans each width/height notification out to all of
 * them.
 */
package com.zentario.desktop.api.listener;

import java.util.HashSet;
import java.util.Set;

public class SizeEventSource {
    /**
     * A HashSet, so adding the same listener twice registers it once, and call order is
     * unspecified.
     */
    private Set<SizeCmdListener> sizeCmdListeners;

    private String eventSourceName;

    private void initEventSourceObject(String eventSourceName) {
        sizeCmdListeners = new HashSet<>();
        this.eventSourceName = eventSourceName;
    }

    public SizeEventSource(String eventSourceName) {
        initEventSourceObject(eventSourceName);
    }

    public SizeEventSource() {
        initEventSourceObject("SizeEventSource");
    }

    public void addSizeEventListener(SizeCmdListener musicListener) {
        sizeCmdListeners.add(musicListener);
    }

    public void removeSizeEventListener(SizeCmdListener musicListener) {
        sizeCmdListeners.remove(musicListener);
    }

    /**
     * Builds a fresh SizeCmdEvent per listener carrying this source and the given size; with no
     * listeners nothing happens. A listener that adds or removes listeners inside onSizeCmd makes
     * the loop throw ConcurrentModificationException.
     */
    public void notifySizeCmdEvent(int width, int height) {
        SizeCmdEvent sizeCmdEvent = null;
        for (SizeCmdListener sizeCmdListener : sizeCmdListeners) {
            sizeCmdListener.onSizeCmd(new SizeCmdEvent(this, width, height));
        }
    }
}
