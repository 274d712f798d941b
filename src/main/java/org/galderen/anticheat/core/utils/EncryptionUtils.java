/*
 * Seals byte arrays with AES-GCM and signs them with HmacSHA256. encryptData returns a random
 * 12-byte IV, then the ciphertext, then a 16-byte tag. decryptData splits that layout again, so
 * both methods must share IV_LENGTH and TAG_BITS. Every JCA failure comes out as an
 * IllegalStateException.
 */
package org.galderen.anticheat.core.utils;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-GCM encryption and HmacSHA256 signatures with the 32-byte session keys. The IV that
 * decryption needs travels in front of the ciphertext, since callers keep their packet nonce apart.
 */
public class EncryptionUtils {
    private static final SecureRandom RANDOM = new SecureRandom();
    /**
     * 12 bytes is the usual GCM IV length. A fresh random IV is drawn for each call because
     * reusing an IV under the same key breaks GCM.
     */
    private static final int IV_LENGTH = 12;
    /**
     * doFinal appends this 128-bit tag to the ciphertext.
     */
    private static final int TAG_BITS = 128;

    public static byte[] generateNonce() {
        byte[] nonce = new byte[IV_LENGTH];
        RANDOM.nextBytes(nonce);
        return nonce;
    }

    public static byte[] encryptData(byte[] data, byte[] key) {
        try {
            byte[] iv = generateNonce();
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(TAG_BITS, iv));
            byte[] encrypted = cipher.doFinal(data);
            // For example, the 6 bytes of "resend" come out as 12 + 6 + 16 = 34 bytes.
            return ByteBuffer.allocate(iv.length + encrypted.length).put(iv).put(encrypted).array();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Encryption failed", e);
        }
    }

    public static byte[] decryptData(byte[] data, byte[] key) {
        // Input shorter than the IV is refused with IllegalArgumentException. Exactly 12 bytes
        // passes this check, but doFinal then fails because there is no room for the tag.
        if (data == null || data.length < IV_LENGTH) throw new IllegalArgumentException("Encrypted data too short");
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(TAG_BITS, data, 0, IV_LENGTH));
            // doFinal checks the tag, so a changed byte or a wrong key throws here, wrapped as
            // IllegalStateException, and no plaintext is returned.
            return cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Decryption failed", e);
        }
    }

    public static byte[] generateHMAC(byte[] data, byte[] key) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return mac.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("HMAC failed", e);
        }
    }

    public static boolean verifyHMAC(byte[] data, byte[] signature, byte[] key) {
        // A null signature gives false instead of an exception. MessageDigest.isEqual compares in
        // constant time and returns false when the lengths differ.
        return signature != null && MessageDigest.isEqual(generateHMAC(data, key), signature);
    }
}
