package com.zentario.gateway.proxy;

import com.zentario.gateway.system.EndpointSupportSystemInfoProvider;

import org.springframework.stereotype.Service;

/**
 * The proxy's identifier and the server endpoints it connects to, kept in conf/endpoint.properties.
 */
@Service
public class ProxySystemInfoProvider extends EndpointSupportSystemInfoProvider {
}
