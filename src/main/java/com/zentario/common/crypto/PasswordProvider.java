package com.zentario.common.crypto;

import com.zentario.common.ent.config.CryptConfig;

/**
 * Supplies the password that values are encrypted with, and how.
 */
public interface PasswordProvider {

	char[] getPassword();

	CryptConfig getCryptConfig();
}
