package com.zentario.common.validator.systemconfig.validator;

/**
 * Validator of a system config value; SystemConfigConstants names it by class.
 */
public class DbFilterConfigValidtor {
}
