package com.zentario.common.enterprise;

/**
 * RAM sub-account credentials of a storage bucket.
 */
public class RamAuthInfo {
}
