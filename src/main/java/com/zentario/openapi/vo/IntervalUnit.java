package com.zentario.openapi.vo;

/**
 * Unit of a repeating job's interval.
 */
public enum IntervalUnit {
    MINUTE, HOUR, DAY
}
