/*
 * Single-method contract that produces an authentication result as a raw Map.
 */
package com.zentario.desktop.terminal.auth;

import java.util.Map;

public interface AuthProvider {
	Map doAuth();
}
