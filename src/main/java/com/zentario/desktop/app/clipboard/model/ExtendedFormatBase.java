package com.zentario.desktop.app.clipboard.model;

import com.zentario.desktop.protocol.contracts.ChannelProcessor;

/**
 * Flag checks come from the name string through FlagString; no behaviour is added here.
 */
public abstract class ExtendedFormatBase extends FlagString implements ChannelProcessor {
        public ExtendedFormatBase(String formatName) {
            super(formatName);
        }
    }
