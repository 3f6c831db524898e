/*
 * Callback for a keyboard-interactive prompt, given its instruction, echo flag and prompt id.
 */
package com.zentario.desktop.api.cache;

public interface SshKeyboardInteractiveListener {
    void onInteractive(final String instruction,
                       final boolean echo,
                       final int promptId);
}
