package com.zentario.gateway.system;

/**
 * What a gateway reports about itself. Each gateway type extends it with its own fields.
 */
public class SystemInfo {
}
