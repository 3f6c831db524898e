package com.zentario.desktop.api.service;

import java.util.Date;
import java.util.Map;

/**
 * Read access to the host's settings. The getters give null for a missing key; the require
 * methods throw IllegalArgumentException instead.
 */
public interface PropertyService {
    String getAsString(String key);

    Integer getAsInteger(String key);

    Long getAsLong(String key);

    Double getAsDouble(String key);

    Boolean getAsBoolean(String key);

    String requireString(String key);

    Integer requireInteger(String key);

    Long requireLong(String key);

    double requireDouble(String key);

    Boolean requireBoolean(String key);

    Date getAsDate(String key, String format);

    Date requireDate(String key, String format);

    Map getMap();

    boolean hasProperty(String key);
}
