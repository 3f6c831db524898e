/*
 * Decodes an integer permission mask into view checks: one bit per filter type (cloud, tag, group)
 * and a separate host-mode bit.
 */
package com.zentario.desktop.api.sshd.md;

import com.zentario.desktop.twofactor.filter.FilterType;

/**
 * View permissions held as bit flags
 *
 */
public class TView {

    public static final int HOST_MODE = 0x80;

    public static final int VIEW_CLOUD = 1;
    public static final int VIEW_TAG = 2;
    public static final int VIEW_GROUP = 4;

    /**
     * Raw bit mask; a default-constructed view has 0, so every check fails.
     */
    private int auth;

    public TView() {
    }

    public TView(int auth) {
        this.auth = auth;
    }

    public int getAuth() {
        return auth;
    }

    public void setAuth(int auth) {
        this.auth = auth;
    }

    private boolean hasAuth(int flag) {
        return (auth & flag) != 0;
    }

    public boolean hasHostMode() {
        // Host mode needs its own bit plus at least one view bit: 0x82 passes, 0x80 alone fails.
        return hasAuth(HOST_MODE) && (hasAuth(VIEW_CLOUD) || hasAuth(VIEW_TAG) || hasAuth(VIEW_GROUP));
    }

    public boolean hasViewCloud() {
        return hasAuth(VIEW_CLOUD);
    }

    public boolean hasViewTag() {
        return hasAuth(VIEW_TAG);
    }

    public boolean hasViewGroup() {
        return hasAuth(VIEW_GROUP);
    }

    /**
     * Maps each FilterType to its bit; a null filter or any constant other than CLOUD, TAG or
     * GROUP returns false.
     */
    public boolean hasFilterAuth(FilterType filter) {
        if (filter != null) {
            switch (filter) {
                case CLOUD:
                    return hasViewCloud();
                case TAG:
                    return hasViewTag();
                case GROUP:
                    return hasViewGroup();
            }
        }
        return false;
    }
}
