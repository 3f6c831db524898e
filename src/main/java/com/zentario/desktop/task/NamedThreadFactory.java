package com.zentario.desktop.task;

/**
 * The desktop module's name for the common thread factory ("prefix-N" thread names).
 */
public class NamedThreadFactory extends com.zentario.common.NamedThreadFactory {

    public NamedThreadFactory(String prefix) {
        super(prefix);
    }
}
