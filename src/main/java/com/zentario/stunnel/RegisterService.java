package com.zentario.stunnel;

import java.util.Map;

/**
 * Server side of registration: turns a Register packet's content into an address.
 */
public interface RegisterService {
	RegisteredIdentity register(Map<String, Object> params) throws Exception;
}
