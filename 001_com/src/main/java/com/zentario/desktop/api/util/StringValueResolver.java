package com.zentario.desktop.api.util;

public interface StringValueResolver {
    String resolveStringValue(String strVal);
}
