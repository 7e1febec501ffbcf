package com.callenor.auth.keyresolver;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.KeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

/**
 * Builds RSA public keys from a JWK's modulus and exponent, or from a PEM or base64 X.509 string.
 */
public final class RsaKeyHelper {

    private RsaKeyHelper() {

    }

    public static PublicKey createPublicKey(BigInteger modulus, BigInteger publicExponent) {
        return generatePublicKey(new RSAPublicKeySpec(modulus, publicExponent));
    }

    /**
     * @param key a PEM "PUBLIC KEY" block, or the base64 of the same X.509 bytes
     * @return the RSA public key
     */
    public static PublicKey parsePublicKey(String key) {
        String base64 = key.replace("-----BEGIN PUBLIC KEY-----", "")
                .replace("-----END PUBLIC KEY-----", "")
                .replaceAll("\\s", "");
        return generatePublicKey(new X509EncodedKeySpec(Base64.getDecoder().decode(base64)));
    }

    private static PublicKey generatePublicKey(KeySpec keySpec) {
        try {
            return KeyFactory.getInstance("RSA").generatePublic(keySpec);
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException("Invalid RSA public key", e);
        }
    }

}
