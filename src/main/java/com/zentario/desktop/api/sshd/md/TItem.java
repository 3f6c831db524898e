package com.zentario.desktop.api.sshd.md;

import com.zentario.desktop.command3.ClientSettings;

/**
 * Item that can be rendered as a line of text
 *
 */
public interface TItem {


    /**
     * Ignores the settings and falls back to toString. THost overrides this to build fixed-width
     * columns.
     */
    default String toLocalString(ClientSettings settings) {
        return this.toString();
    }

}
