/*
 * The default registration ignores the listener; only implementations that override it receive
 * prompts.
 */
package com.zentario.desktop.api.cache;

public interface SshKeyboardInteractiveRegistrar {

    default void registerKeyboardInteractiveListener(SshKeyboardInteractiveListener listener){}

}
