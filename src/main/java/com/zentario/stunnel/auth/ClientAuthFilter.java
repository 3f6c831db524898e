/*
 * Decides from its socket address whether a connecting client is accepted.
 */
package com.zentario.stunnel.auth;

import java.net.SocketAddress;

public interface ClientAuthFilter {
    boolean accept(SocketAddress socketAddress);
}
