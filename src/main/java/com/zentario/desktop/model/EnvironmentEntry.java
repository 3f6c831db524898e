/*
 * Named entity wrapping a TransEnvironment; the one-argument constructor leaves the environment
 * null until setEnvironment is called.
 */
package com.zentario.desktop.model;

import com.zentario.desktop.api.vo.TransEnvironment;

public class EnvironmentEntry extends BaseEntity {

    private TransEnvironment environment;

    public EnvironmentEntry(String name) {
        super(name);
    }

    public EnvironmentEntry(String name, TransEnvironment environment) {
        super(name);
        this.environment = environment;
    }

    public TransEnvironment getEnvironment() {
        return environment;
    }

    public void setEnvironment(TransEnvironment environment) {
        this.environment = environment;
    }
}
