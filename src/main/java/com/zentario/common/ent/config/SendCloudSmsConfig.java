package com.zentario.common.ent.config;

/**
 * Settings of the SendCloud SMS service.
 */
public class SendCloudSmsConfig {
}
