package com.zentario.common.netscan.pojo;

/**
 * The NetBIOS name of a host found by an nbtscan, keyed by its IP address in the scan's result.
 */
public class HostName {
}
