package com.zentario.common.monitor;

/**
 * Kind of a monitored subject.
 */
public enum MonType {
}
