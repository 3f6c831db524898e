package com.zentario.stunnel.auth;

import com.zentario.stunnel.EndpointAddress;
import com.zentario.stunnel.HmacVerifyChecker;
import com.zentario.stunnel.STunnelUtil;

import java.util.Map;

public class SimpleHMACServiceService implements HMACService {
    /**
     * The default check verifies a V1 HMAC keyed by the source endpoint's identity; a client that
     * has yet to register sends no source. Replace it through the constructor or the setter.
     */
    private HmacVerifyChecker hmacVerifyChecker = (hmac, source, params) -> {
        return STunnelUtil.checkHmacV1(hmac, source != null ? source.getIdentity() : null, params);
    };

    public SimpleHMACServiceService() {

    }

    public SimpleHMACServiceService(HmacVerifyChecker hmacVerifyChecker) {
        this.hmacVerifyChecker = hmacVerifyChecker;
    }

    public void setHmacVerifyChecker(HmacVerifyChecker hmacVerifyChecker) {
        this.hmacVerifyChecker = hmacVerifyChecker;
    }

    @Override
    public String generateHmac(String clientInfo, Map<String, Object> params) {
        return STunnelUtil.generateHmac(clientInfo, params);
    }

    @Override
    public String generateHmacV2(String clientInfo, char[] secretKey, Map<String, Object> params) {
        return STunnelUtil.generateHmacV2(clientInfo, secretKey, params);
    }

    @Override
    public boolean checkHmac(String hmac, EndpointAddress source, Map<String, Object> params) {
        // Null only if a null checker was passed in; every check then throws instead of returning
        // false.
        if (hmacVerifyChecker == null)
            throw new IllegalArgumentException("hmacVerifyChecker not set");
        return hmacVerifyChecker.checkHmac(hmac, source, params);
    }
}
