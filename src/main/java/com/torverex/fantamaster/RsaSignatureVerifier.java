/*
 * Checks, with SHA1withRSA, that a Base64 signature over a string matches a Base64, X.509-encoded
 * RSA public key. verifyWithEncodedKey rejects empty inputs, then parses the key and verifies the
 * signature. A malformed key spec becomes an IOException, a bad signature encoding or an invalid
 * key gives false, and a missing algorithm is rethrown unchecked.
 */
package com.torverex.fantamaster;

import android.text.TextUtils;
import android.util.Base64;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

public class RsaSignatureVerifier {

    /**
     * A key string that isn't valid Base64 makes Base64.decode throw IllegalArgumentException,
     * which this method does not catch.
     */
    public static PublicKey parsePublicKey(String encodedPublicKey) throws IOException {
        try {
            byte[] decodedKey = Base64.decode(encodedPublicKey, Base64.DEFAULT);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            return keyFactory.generatePublic(new X509EncodedKeySpec(decodedKey));
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        } catch (InvalidKeySpecException e) {
            throw new IOException("Invalid key specification: " + e);
        }
    }

    public static boolean verifySignature(PublicKey publicKey, String signedData, String encodedSignature) {
        byte[] signature;
        try {
            signature = Base64.decode(encodedSignature, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            return false;
        }
        boolean signatureValid;
        try {
            Signature sha1WithRSA = Signature.getInstance("SHA1withRSA");
            sha1WithRSA.initVerify(publicKey);
            // The data is hashed as the string's bytes in the platform default charset.
            sha1WithRSA.update(signedData.getBytes());
            signatureValid = sha1WithRSA.verify(signature);
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        } catch (InvalidKeyException | SignatureException e) {
            // any exceptions should lead to a signature verification failure
            return false;
        }
        return signatureValid;
    }

    public static boolean verifyWithEncodedKey(String encodedPublicKey, String signedData, String encodedSignature) throws IOException {
        // A null or empty value in any of the three arguments gives false before any parsing.
        if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(encodedPublicKey)
                || TextUtils.isEmpty(encodedSignature)) {
            return false;
        }
        PublicKey publicKey =
                parsePublicKey(encodedPublicKey);
        return verifySignature(publicKey, signedData, encodedSignature);
    }
}
