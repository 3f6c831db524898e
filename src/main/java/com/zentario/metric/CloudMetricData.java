package com.zentario.metric;

import java.util.Map;

/**
 * One sample line: provider.namespace.metric, its tags, one value or several fields, and a time.
 */
public class CloudMetricData {
    private String provider;
    private String namespace;
    private String metric;
    private Map<String, String> tags;
    private Double value;
    private boolean multiFields;
    private Map<String, Double> fields;
    private long time;

    public String getProvider() {
        return provider;
    }

    public void setProvider(String provider) {
        this.provider = provider;
    }

    public String getNamespace() {
        return namespace;
    }

    public void setNamespace(String namespace) {
        this.namespace = namespace;
    }

    public String getMetric() {
        return metric;
    }

    public void setMetric(String metric) {
        this.metric = metric;
    }

    public Map<String, String> getTags() {
        return tags;
    }

    public void setTags(Map<String, String> tags) {
        this.tags = tags;
    }

    public Double getValue() {
        return value;
    }

    public void setValue(Double value) {
        this.value = value;
    }

    public boolean getMultiFields() {
        return multiFields;
    }

    public void setMultiFields(boolean multiFields) {
        this.multiFields = multiFields;
    }

    public Map<String, Double> getFields() {
        return fields;
    }

    public void setFields(Map<String, Double> fields) {
        this.fields = fields;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }
}
