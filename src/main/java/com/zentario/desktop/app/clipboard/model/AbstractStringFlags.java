package com.zentario.desktop.app.clipboard.model;

import com.zentario.desktop.protocol.contracts.AdvancedStateFlags;

public abstract class AbstractStringFlags extends FlagString implements AdvancedStateFlags {
    public AbstractStringFlags(String value) {
        super(value);
    }

    @Override
    public boolean isReady() {
        // Ready when the value contains "S", matched the same way as the FlagString flags.
        return getValue().indexOf("S") != -1;
    }
}
