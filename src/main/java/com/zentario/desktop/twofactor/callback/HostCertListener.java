/*
 * Callback that is handed a host and its certificate together in one call.
 */
package com.zentario.desktop.twofactor.callback;

import com.zentario.desktop.api.sshd.md.TCert;
import com.zentario.desktop.api.sshd.md.THost;

public interface HostCertListener {
    void onHostCertificate(THost host, TCert cert);
}
