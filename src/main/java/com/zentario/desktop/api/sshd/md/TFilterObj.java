package com.zentario.desktop.api.sshd.md;

/**
 * Tree element to be filtered
 *
 */
public interface TFilterObj {
    /**
     * TVGroup answers both of these from its wrapped group.
     */
    int getId();
    String getName();
}
