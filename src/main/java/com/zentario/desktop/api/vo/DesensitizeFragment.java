package com.zentario.desktop.api.vo;

/**
 * A range of command indexes whose text is masked in playback.
 */
public class DesensitizeFragment {
    private long startIndex;
    private long endIndex;

    public long getStartIndex() {
        return startIndex;
    }

    public long getEndIndex() {
        return endIndex;
    }
}
