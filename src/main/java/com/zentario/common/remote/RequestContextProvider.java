package com.zentario.common.remote;

import com.zentario.common.service.RequestContext;

/**
 * Creates the request contexts a caller sends, so that it can preset them.
 */
public interface RequestContextProvider {

	RequestContext createRequest();
}
