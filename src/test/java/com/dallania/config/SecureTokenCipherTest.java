/*
 * Checks that SecureTokenCipher round-trips a value and that decrypt returns null, rather than
 * throwing, when the tag or the key bytes differ from those used to encrypt.
 */
package com.dallania.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SecureTokenCipherTest {

    @Test
    public void decryptsOnlyWithTheSameSaltAndTag() {
        Context context = RuntimeEnvironment.getApplication();
        SecureTokenCipher cipher = new SecureTokenCipher(context, "USERNAME_KEY_PLACEHOLDER".getBytes());
        String stored = cipher.encrypt("ada@example.org", "xFYUTR");

        assertNotEquals("ada@example.org", stored);
        // A fresh cipher built from the same context and key bytes can decrypt, so the result
        // depends only on those inputs and the tag.
        assertEquals("ada@example.org", new SecureTokenCipher(context, "USERNAME_KEY_PLACEHOLDER".getBytes()).decrypt(stored, "xFYUTR"));
        assertNull(cipher.decrypt(stored, "hKOESF"));
        // Other key bytes with the right tag also give null.
        assertNull(new SecureTokenCipher(context, "PASSWORD_KEY_PLACEHOLDER".getBytes()).decrypt(stored, "xFYUTR"));
    }
}
