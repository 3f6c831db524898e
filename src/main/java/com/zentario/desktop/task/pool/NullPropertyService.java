/*
 * A PropertyService with no properties: every lookup acts as if the key is absent. The getAs
 * methods return null, hasProperty returns false and getMap returns an empty map. Each require
 * method throws through fail.
 */
package com.zentario.desktop.task.pool;

import com.zentario.desktop.api.service.PropertyService;

import java.util.Collections;
import java.util.Date;
import java.util.Map;

public class NullPropertyService implements PropertyService
{

    @Override
    public String getAsString(String key)
    {
        return null;
    }

    @Override
    public Integer getAsInteger(String key)
    {
        return null;
    }

    @Override
    public Long getAsLong(String key)
    {
        return null;
    }

    @Override
    public Double getAsDouble(String key)
    {
        return null;
    }

    @Override
    public Boolean getAsBoolean(String key)
    {
        return null;
    }

    @Override
    public String requireString(String key)
    {
        // fail always throws IllegalArgumentException naming the key, so the return after it is
        // never reached and exists only for the compiler.
        fail(key);
        return null;
    }

    @Override
    public Integer requireInteger(String key)
    {
        fail(key);
        return null;
    }

    @Override
    public Long requireLong(String key)
    {
        fail(key);
        return null;
    }

    @Override
    public double requireDouble(String key)
    {
        // requireDouble returns a primitive, so its unreachable return is 0 rather than null.
        fail(key);
        return 0;
    }

    @Override
    public Boolean requireBoolean(String key)
    {
        fail(key);
        return null;
    }

    @Override
    public Date getAsDate(String key,String format)
    {
        return null;
    }

    @Override
    public Date requireDate(String key,String format)
    {
        fail(key);
        return null;
    }

    @Override
    public Map getMap()
    {
        // Collections.EMPTY_MAP is a shared immutable map, so callers cannot add entries to it.
        return Collections.EMPTY_MAP;
    }

    @Override
    public boolean hasProperty(String key)
    {
        return false;
    }

    private void fail(String key)
    {
        throw new IllegalArgumentException("got null value of required property " + key);
    }
}
