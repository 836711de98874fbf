package com.welrania.smsgateway.legacy;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-CBC with an HMAC-SHA256 over IV and ciphertext (encrypt-then-MAC), which API 14 has. The
 * cipher and MAC keys are derived from the 32-byte key. Layout: IV (16) | ciphertext | MAC (32).
 */
final class CryptoBox {
    private static byte[] derive(byte[] key, String purpose) throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        return mac.doFinal(purpose.getBytes(Protocol.UTF8));
    }

    private static byte[] tag(byte[] key, byte[] data, int length) throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(derive(key, "mac"), "HmacSHA256"));
        mac.update(data, 0, length);
        return mac.doFinal();
    }

    private static Cipher cipher(int mode, byte[] key, byte[] iv) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(derive(key, "enc"), "AES"), new IvParameterSpec(iv));
        return cipher;
    }

    static byte[] encrypt(byte[] plain, byte[] key, SecureRandom random) throws GeneralSecurityException {
        byte[] iv = new byte[16];
        random.nextBytes(iv);
        byte[] sealed = cipher(Cipher.ENCRYPT_MODE, key, iv).doFinal(plain);
        byte[] box = new byte[16 + sealed.length + 32];
        System.arraycopy(iv, 0, box, 0, 16);
        System.arraycopy(sealed, 0, box, 16, sealed.length);
        System.arraycopy(tag(key, box, 16 + sealed.length), 0, box, 16 + sealed.length, 32);
        return box;
    }

    static byte[] decrypt(byte[] box, byte[] key) throws GeneralSecurityException {
        if (box.length < 16 + 16 + 32) throw new GeneralSecurityException("box_invalid");
        int end = box.length - 32;
        if (!MessageDigest.isEqual(tag(key, box, end), Arrays.copyOfRange(box, end, box.length))) {
            throw new GeneralSecurityException("box_invalid");
        }
        return cipher(Cipher.DECRYPT_MODE, key, Arrays.copyOfRange(box, 0, 16)).doFinal(box, 16, end - 16);
    }
}
