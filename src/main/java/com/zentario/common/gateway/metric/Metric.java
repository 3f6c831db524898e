/*
 * Holds one sample for a monitor type: a timestamp taken at construction, an optional dimension,
 * and named values of mixed type in a private map. Values go in only through the put methods.
 * getValues hands out a read-only view, so later puts show through it while callers cannot write
 * to it.
 */
package com.zentario.common.gateway.metric;

import com.zentario.common.monitor.MonType;
import com.zentario.metric.CloudMetric;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class Metric {
    private MonType monType;
    private long timestamp;
    private String dimension;
    private Map<String, Object> values;

    public Metric() {
        this.timestamp = System.currentTimeMillis();
        this.values = new HashMap<>();
    }

    public Metric(MonType monType) {
        this.monType = monType;
        this.timestamp = System.currentTimeMillis();
        this.values = new HashMap<>();
    }

    public String getDimension() {
        return dimension;
    }

    public void setDimension(String dimension) {
        this.dimension = dimension;
    }

    public MonType getMonType() {
        return monType;
    }

    public void setMonType(MonType monType) {
        this.monType = monType;
    }

    /**
     * unix timestamp millis
     */
    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public Map<String, Object> getValues() {
        return Collections.unmodifiableMap(values);
    }

    public void putString(String key, String value) {
        this.values.put(key, value);
    }


    /**
     * Stores the value boxed as a Double, whereas putLong stores a Long; this matters to readers
     * that cast the entries.
     */
    public void putDouble(String key, double value) {
        this.values.put(key, value);
    }

    public void putLong(String key, long value) {
        this.values.put(key, value);
    }

    /**
     * Keys the entry by the constant's name, so putLong(m, v) and putLong(m.name(), v) write the
     * same entry. Any put replaces an earlier value under the same key, whatever its type.
     */
    public void putLong(CloudMetric metric, long value) {
        this.values.put(metric.name(), value);
    }

    public void putDouble(CloudMetric metric, double value) {
        this.values.put(metric.name(), value);
    }

    public void putString(CloudMetric metric, String value) {
        this.values.put(metric.name(), value);
    }


    @Override
    public String toString() {
        return "Metric{" +
                "monType=" + monType +
                ", timestamp=" + timestamp +
                ", dimension='" + dimension + '\'' +
                ", values=" + values +
                '}';
    }
}
