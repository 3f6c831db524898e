package com.zentario.desktop.api.util;

public interface StringValueResolver {
    String resolveStringValue(String strVal);

    /**
     * The host's Spring resolver in this form, for DesktopHandlerFactory.registerPropertyService.
     */
    static StringValueResolver of(org.springframework.util.StringValueResolver resolver) {
        return resolver::resolveStringValue;
    }
}
