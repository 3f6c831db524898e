package com.zentario.common.enterprise.scheduling;

/**
 * Identifies a scheduled portal job.
 */
public class PortalJobKey {
}
