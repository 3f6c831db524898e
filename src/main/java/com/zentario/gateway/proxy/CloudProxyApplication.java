package com.zentario.gateway.proxy;

import com.zentario.gateway.AbstractApplication;

/**
 * The proxy identity (-Dgateway.identity=proxy): the session gateway that serves browsers' desktop
 * sessions (proxyContext.xml, ProxyGatewayStartup).
 */
public class CloudProxyApplication extends AbstractApplication {
}
