/*
 * Keeps a running count, sum, min and max of double values, skipping NaN. For the inputs 2, NaN
 * and 4 it ends with count 2, sum 6, avg 3, min 2 and max 4.
 */
package com.zentario.common.gateway.metric;

public class DoubleColumnSummary {
    private double min = Long.MAX_VALUE;
    private double max = Long.MIN_VALUE;
    private double sum = 0.0;
    private long count;

    /**
     * Returns 0 instead of dividing when no value has been accepted.
     */
    public double getAvg() {
        return count == 0 ? 0 : sum / count;
    }

    public double getMin() {
        return min;
    }

    public double getMax() {
        return max;
    }

    public double getSum() {
        return sum;
    }

    public long getCount() {
        return count;
    }

    public void accept(double value) {
        if (Double.isNaN(value))
            return;
        ++count;
        sum += value;
        min = Math.min(min, value);
        max = Math.max(max, value);
    }


}
