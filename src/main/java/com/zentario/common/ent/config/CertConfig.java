package com.zentario.common.ent.config;

/**
 * Certificate of a site domain.
 */
public class CertConfig {
}
