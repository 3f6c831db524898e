/*
 * Shares one Runnable that does nothing, for callers needing a callback.
 */
package com.zentario.desktop.command3;

public interface NoOpHolder {
    Runnable NO_OP = () -> {};
}
