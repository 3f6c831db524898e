package com.zentario.desktop.app.clipboard.model;

import com.zentario.desktop.protocol.contracts.StateFlags;

public class FlagString implements StateFlags {
    String value = "";

    public FlagString(String value) {
        setValue(value);
    }

    @Override
    public boolean isValid() {
        // Always true.
        return true;
    }

    @Override
    public boolean isLocked() {
        // Each flag is set when its letter appears anywhere in the value, case-sensitive. A null
        // value throws NullPointerException.
        return getValue().indexOf("D") != -1;
    }

    @Override
    public boolean isOpen() {
        return getValue().indexOf("P") != -1;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
    
}
