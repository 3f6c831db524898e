package com.zentario.common.ent.config;

/**
 * A custom domain of the site.
 */
public class DomainConfig {
    private String domain;

    public String getDomain() {
        return domain;
    }
}
