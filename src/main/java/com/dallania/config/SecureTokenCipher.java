/*
 * Encrypts and decrypts short strings with AES/CBC under a key derived by PBKDF2-HMAC-SHA1 with
 * 1024 iterations to 256 bits. The password is the installed package name, the android_id secure
 * setting and the decoded secondaryPayload bytes, joined and read as ASCII, and the salt comes
 * from the caller. Decryption succeeds only with the same package, device id, payload and salt
 * used for encryption. Each output is Base64 of a random 16-byte IV followed by the ciphertext,
 * and the plaintext starts with a fixed prefix plus the caller's tag, which decrypt checks.
 */
package com.dallania.config;

import android.content.Context;
import android.provider.Settings;
import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public final class SecureTokenCipher {
    /**
     * Throws RuntimeException when the ASCII charset or the key derivation or cipher setup fails.
     * Base64 flag 2 is NO_WRAP.
     */
    public SecureTokenCipher(Context context, byte[] salt) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), "android_id");
        byte[] secondaryPayloadFile = Base64.decode(PayloadDecoder.decodePayload(AppConfig.getInstance(context).secondaryPayload), 2);
        byte[] environment = null;
        byte[] environmentSeed = (AppContextUtils.getInstalledPackageName(context) + androidId).getBytes();
        environment = new byte[environmentSeed.length + secondaryPayloadFile.length];
        System.arraycopy(environmentSeed, 0, environment, 0, environmentSeed.length);
        System.arraycopy(secondaryPayloadFile, 0, environment, environmentSeed.length, secondaryPayloadFile.length);

        String data = null;
        byte[] encoded = null;

        try {
            // Java's ASCII decoder turns every byte above 127 into the replacement character.
            data = new String(environment, "ascii");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("Invalid environment", e);
        }

        try {
            encoded = SecretKeyFactory
                    .getInstance("PBKDF2WithHmacSHA1")
                    .generateSecret(new PBEKeySpec(data.toCharArray(), salt, 1024,256))
                    .getEncoded();
            this.key = new SecretKeySpec(encoded, "AES");

            // One cipher per direction, each re-initialised with a fresh IV on every call.
            this.encryptCipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
            this.decryptCipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
        } catch (GeneralSecurityException e) {
            throw new RuntimeException("Invalid environment", e);
        }
    }
   
    private SecretKey key;
    private Cipher encryptCipher;
    private Cipher decryptCipher;
   
    /**
     * Returns null for null input or any crypto error. A new IV each call makes equal inputs
     * encrypt differently. With tag "pw" and value "x", the 30-byte plaintext pads to 32, the
     * output is 48 bytes and the Base64 text 64 characters.
     */
    public final String encrypt(String value, String tag) {
        if (value == null)
            return null;

        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(iv);

        try {
            encryptCipher.init(Cipher.ENCRYPT_MODE, this.key, new IvParameterSpec(iv));
        } catch (InvalidKeyException e) {
            return null;
        } catch (InvalidAlgorithmParameterException e) {
            return null;
        }

        try {
            byte[] encrypted = encryptCipher.doFinal((cipherPrefix + tag + value).getBytes("UTF-8"));
            byte[] output = new byte[encrypted.length + 16];
            System.arraycopy(iv, 0, output, 0, 16);
            System.arraycopy(encrypted, 0, output, 16, encrypted.length);
            return new String(Base64.encode(output, Base64.NO_WRAP));
        } catch (UnsupportedEncodingException e) {
            return null;
        } catch (GeneralSecurityException e) {
            return null;
        }
    }
   
    /**
     * Returns null for null input, a wrong tag, or a padding failure from the wrong key or salt.
     * Text that is not valid Base64, or decodes to fewer than 16 bytes, throws an unchecked
     * exception instead.
     */
    public final String decrypt(String value, String tag) {
        if (value == null)
            return null;

        byte[] encrypted = Base64.decode(value.getBytes(), Base64.NO_WRAP);
        byte[] iv = Arrays.copyOfRange(encrypted, 0, 16);
        byte[] encryptedReal = Arrays.copyOfRange(encrypted, 16, encrypted.length);

        try {
            decryptCipher.init(Cipher.DECRYPT_MODE, this.key, new IvParameterSpec(iv));
        } catch (InvalidKeyException e) {
            return null;
        } catch (InvalidAlgorithmParameterException e) {
            return null;
        }
        try {
            String valueFullDecrypted = new String(decryptCipher.doFinal(encryptedReal), "UTF-8");
            
            // Accepts only text that starts with prefix plus tag, so a value encrypted under one
            // tag cannot be read back under another.
            if (valueFullDecrypted.indexOf(cipherPrefix + tag) == 0) {
                return valueFullDecrypted.substring(cipherPrefix.length() + tag.length(), valueFullDecrypted.length());
            }
        } catch (UnsupportedEncodingException e) {
            return null;
        } catch (IllegalBlockSizeException e) {
            return null;
        } catch (BadPaddingException e) {
            return null;
        }
        return null;
    }

    protected static String cipherPrefix = "com.coursewarekit.security|";
}
