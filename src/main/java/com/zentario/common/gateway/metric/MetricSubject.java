/*
 * Identifies a metric stream by monitor type and an optional dimension. Its value-based equals and
 * hashCode let instances serve as map keys or set members.
 */
package com.zentario.common.gateway.metric;

import com.zentario.common.monitor.MonType;

import java.io.Serializable;

public class MetricSubject implements Serializable {
    private MonType monType;
    private String dimension;

    public MetricSubject() {
    }

    public MetricSubject(MonType monType) {
        this.monType = monType;
    }


    public MetricSubject(MonType monType, String dimension) {
        this.monType = monType;
        this.dimension = dimension;
    }

    public MonType getMonType() {
        return monType;
    }

    public void setMonType(MonType monType) {
        this.monType = monType;
    }

    public String getDimension() {
        return dimension;
    }

    public void setDimension(String dimension) {
        this.dimension = dimension;
    }

    /**
     * monType is compared by reference and dimension by equals, with two null dimensions counting
     * as equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        MetricSubject that = (MetricSubject) o;

        if (monType != that.monType) return false;
        return dimension != null ? dimension.equals(that.dimension) : that.dimension == null;

    }

    /**
     * Changing monType or dimension through the setters changes this hash, so an instance must not
     * be changed while it sits in a hash-based collection.
     */
    @Override
    public int hashCode() {
        int result = monType != null ? monType.hashCode() : 0;
        result = 31 * result + (dimension != null ? dimension.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "MetricSubject{" +
                "monType=" + monType +
                ", dimension='" + dimension + '\'' +
                '}';
    }
}
