package com.zentario.gateway.system;

/**
 * Network service of a gateway. Each gateway type declares its own subclass as a bean; the
 * default one adds nothing.
 */
public class DefaultNetworkService {
}
