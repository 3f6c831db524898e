package com.zentario.common.service;

import java.io.IOException;

/**
 * Signs the content of a request: the payload, else the form params as SignUtil lays them out.
 * HttpService sends the result in the Signature header.
 */
public interface RequestSigner {

	String sign(byte[] content) throws IOException;
}
