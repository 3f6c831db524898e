package com.zentario.desktop.task.pool;

import com.zentario.desktop.api.service.PropertyService;
import com.zentario.desktop.api.util.StringValueResolver;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Property service over a Properties object. Each value passes through the resolver (the host's
 * placeholder resolution) before it is converted; blank values count as missing.
 */
public class ResolvingPropertyService implements PropertyService {
    private final Properties properties;
    private final StringValueResolver valueResolver;

    public ResolvingPropertyService(Properties properties, StringValueResolver valueResolver) {
        this.properties = properties;
        this.valueResolver = valueResolver;
    }

    @Override
    public String getAsString(String key) {
        String value = properties.getProperty(key);
        if (value != null && valueResolver != null) {
            value = valueResolver.resolveStringValue(value);
        }
        return value == null || value.trim().isEmpty() ? null : value.trim();
    }

    @Override
    public Integer getAsInteger(String key) {
        String v = getAsString(key);
        return v == null ? null : Integer.valueOf(v);
    }

    @Override
    public Long getAsLong(String key) {
        String v = getAsString(key);
        return v == null ? null : Long.valueOf(v);
    }

    @Override
    public Double getAsDouble(String key) {
        String v = getAsString(key);
        return v == null ? null : Double.valueOf(v);
    }

    @Override
    public Boolean getAsBoolean(String key) {
        String v = getAsString(key);
        return v == null ? null : Boolean.valueOf(v);
    }

    @Override
    public String requireString(String key) {
        return require(key, getAsString(key));
    }

    @Override
    public Integer requireInteger(String key) {
        return require(key, getAsInteger(key));
    }

    @Override
    public Long requireLong(String key) {
        return require(key, getAsLong(key));
    }

    @Override
    public double requireDouble(String key) {
        return require(key, getAsDouble(key));
    }

    @Override
    public Boolean requireBoolean(String key) {
        return require(key, getAsBoolean(key));
    }

    @Override
    public Date getAsDate(String key, String format) {
        String v = getAsString(key);
        if (v == null) {
            return null;
        }
        try {
            return new SimpleDateFormat(format).parse(v);
        } catch (ParseException e) {
            throw new IllegalArgumentException("property " + key + " is not a date of format " + format + ": " + v, e);
        }
    }

    @Override
    public Date requireDate(String key, String format) {
        return require(key, getAsDate(key, format));
    }

    @Override
    public Map getMap() {
        Map<String, String> map = new HashMap<>();
        for (String key : properties.stringPropertyNames()) {
            map.put(key, getAsString(key));
        }
        return map;
    }

    @Override
    public boolean hasProperty(String key) {
        return getAsString(key) != null;
    }

    private static <T> T require(String key, T value) {
        if (value == null) {
            throw new IllegalArgumentException("got null value of required property " + key);
        }
        return value;
    }
}
