package com.zentario.common.ent.config;

/**
 * Settings of the Tencent Cloud SMS service.
 */
public class TencentCloudSmsConfig {
}
