/*
 * Checks SignatureVerifier.verify with a freshly generated RSA key and a SHA1withRSA signature
 * over UTF-8 bytes. It must accept only the exact signed data, and it must return false instead of
 * throwing for a changed payload, an empty or malformed signature, a null key, or Base64 that is
 * not a key.
 */
package com.dallania.config;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;

@RunWith(RobolectricTestRunner.class)
public class SignatureVerifierTest {

    @Test
    public void acceptsOnlyTheSignedDataAndNeverThrows() throws Exception {
        KeyPair pair = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        // Base64.DEFAULT inserts line breaks in long output, so verify has to accept a key and
        // signature that contain them.
        String key = Base64.encodeToString(pair.getPublic().getEncoded(), Base64.DEFAULT);
        // The non-ASCII title means the check passes only if verify hashes the same UTF-8 bytes
        // that were signed.
        String data = "{\"productId\":\"course.1\",\"title\":\"Kurs für Ärzte\"}";
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(pair.getPrivate());
        signer.update(data.getBytes(StandardCharsets.UTF_8));
        String signature = Base64.encodeToString(signer.sign(), Base64.DEFAULT);

        assertTrue(SignatureVerifier.verify(key, data, signature));
        assertFalse(SignatureVerifier.verify(key, data.replace("course.1", "course.2"), signature));
        assertFalse(SignatureVerifier.verify(key, data, ""));
        assertFalse(SignatureVerifier.verify(null, data, signature));
        assertFalse(SignatureVerifier.verify(key, data, "not base64!"));
        // Well-formed Base64 that does not decode to a public key still gives false.
        assertFalse(SignatureVerifier.verify("bm90IGEga2V5", data, signature));
    }
}
