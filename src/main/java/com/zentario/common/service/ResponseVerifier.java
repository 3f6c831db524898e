package com.zentario.common.service;

import java.io.IOException;

/**
 * Checks a response body against the Signature header the server sent with it; throws when they
 * do not match.
 */
public interface ResponseVerifier {

	void verify(byte[] body, String signature) throws IOException;
}
