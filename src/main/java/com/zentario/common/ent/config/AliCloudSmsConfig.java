package com.zentario.common.ent.config;

/**
 * Settings of the Alibaba Cloud SMS service.
 */
public class AliCloudSmsConfig {
}
