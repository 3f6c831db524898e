package com.zentario.desktop.event;

/**
 * A consumer whose queued commands are written out by an {@link EventBus} rather than sent.
 */
public interface Recordable {

    /**
     * @return false once the recordable is going away and should no longer be served
     */
    boolean initBitmapCache();

    boolean hasPendingCommands();

    void onTrafficReport();
}
