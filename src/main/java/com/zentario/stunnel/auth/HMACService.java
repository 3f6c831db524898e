/*
 * Produces HMAC strings from client info and parameters, optionally with an explicit secret key,
 * and inherits HMAC verification.
 */
package com.zentario.stunnel.auth;

import com.zentario.stunnel.HmacVerifyChecker;

import java.util.Map;

public interface HMACService extends HmacVerifyChecker {
    String generateHmac(String clientInfo, Map<String, Object> params);

    String generateHmacV2(String clientInfo, char[] secretKey, Map<String, Object> params);
}
