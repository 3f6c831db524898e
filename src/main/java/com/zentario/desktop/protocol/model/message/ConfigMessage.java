package com.zentario.desktop.protocol.model.message;

/**
 * The decoder's name for the session handler's message of the same type.
 */
public class ConfigMessage extends com.zentario.desktop.core.protocol.message.client.ConfigMessage {}
