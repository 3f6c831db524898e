package com.zentario.common.netscan.pojo;

/**
 * A host found by a port scan, keyed by its IP address in the scan's result.
 */
public class Host {
}
