package com.zentario.desktop.api.exception;

/**
 * A service the desktop module needs has not been registered. Unchecked, since the getters are
 * also called from static initialisers.
 */
public class ConfigurationException extends DesktopRuntimeException {
    public ConfigurationException(String message) {
        super(message);
    }
}
