package com.quatalor.core.utilities;

import com.quatalor.core.ErrorReportHandler;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

/**
 * Signs a mapping request with the integrator's secret key, so the API can tell it came from a
 * holder of that key.
 */
public final class PayloadSigningUtil {

    private static final String ALGORITHM = "HmacSHA256";

    private PayloadSigningUtil() {
    }

    /**
     * Lower-case hex HMAC-SHA256 of the payload's JSON text; null without a payload or key.
     */
    public static String calculateMappingRequestSignature(JSONObject payload, String secretKey) {
        if (payload == null || secretKey == null || secretKey.isEmpty()) {
            return null;
        }
        try {
            Mac mac = Mac.getInstance(ALGORITHM);
            mac.init(new SecretKeySpec(secretKey.getBytes(StandardCharsets.UTF_8), ALGORITHM));
            byte[] hmac = mac.doFinal(payload.toString().getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : hmac) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (GeneralSecurityException e) {
            ErrorReportHandler.reportException(e);
            return null;
        }
    }
}
