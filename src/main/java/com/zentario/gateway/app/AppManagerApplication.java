/*
 * Application class for the gateway; its init override only hands the arguments to
 * AbstractApplication's init.
 */
package com.zentario.gateway.app;

import com.zentario.gateway.AbstractApplication;

public class AppManagerApplication extends AbstractApplication {

    @Override
    protected void init(String[] args) {
        super.init(args);
    }
}
