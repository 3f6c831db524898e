/*
 * Opens the app manager's inbound firewall port when this phased service starts, using the port
 * from AppManagerGatewayStartup as a one-element list under a fixed rule name. doStop does
 * nothing, so the port stays open.
 */
package com.zentario.gateway.app.firewall;

import com.zentario.gateway.AbstractGatewayPhrased;
import com.zentario.gateway.app.AppManagerGatewayStartup;
import com.zentario.gateway.firewall.GatewayFirewallService;

import java.util.Arrays;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 应用版应用管理需要修改防火墙 <br>
 */
@Service
public class AppManagerFirewallService extends AbstractGatewayPhrased {

    @Autowired
    private GatewayFirewallService gatewayFirewallService;

    @Autowired
    private AppManagerGatewayStartup appManagerGatewayStartup;

    @Override
    protected void doStart() throws Exception {
        int port = appManagerGatewayStartup.getAppManagerPort();
        List<Integer> portList = Arrays.asList(port);
        // Any failure, including an Error, is logged and not rethrown, so doStart returns normally
        // even when the port could not be opened.
        try {
            this.gatewayFirewallService.openPort("IN_ZentarioAppManager", portList);
        } catch (Throwable e) {
            log.error("open app manager ports {} fail", portList, e);
        }
    }

    @Override
    protected void doStop() throws Exception {
    }

    @Override
    public int getPhase() {
        // Integer.MAX_VALUE is the largest possible phase value, so no other phase can be ordered
        // after this one.
        return Integer.MAX_VALUE;
    }

}
