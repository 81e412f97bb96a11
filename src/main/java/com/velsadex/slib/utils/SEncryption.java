/*
 * Provides MD5 hashing to lowercase hex and AES encryption keyed directly by a string's bytes,
 * plus Base64 helpers that turn ciphertext into text and back. encryptBase64 and decryptBase64 are
 * inverses only when given the same key. Failures inside the cipher or decode steps return null
 * instead of throwing.
 */
package com.velsadex.slib.utils;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class SEncryption {
    private static final boolean DEBUG = false;
    private static final String TAG = "SEncryption";

    public static String md5(String str) {
        // Null or empty input returns an empty string rather than a hash.
        if (str == null || str.isEmpty()) return "";
        byte[] hash;
        try {
            hash = MessageDigest.getInstance("MD5").digest(str.getBytes());
        } catch (NoSuchAlgorithmException e) {
            log("NoSuchAlgorithmException: " + e.getMessage());
            return "";
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : hash) {
            int i = (b & 0xFF);
            // Bytes below 0x10 get a leading zero, so each byte is two characters and a hash is
            // always 32 characters long.
            if (i < 0x10) hex.append('0');
            hex.append(Integer.toHexString(i));
        }
        return hex.toString();
    }

    public static byte[] encrypt(String content, String aesKey) {

        // The key is the raw bytes of aesKey, so its length must be an AES key size of 16, 24 or
        // 32 bytes. Other lengths fail in init and return null, while a null key throws here,
        // outside the try.
        Key key = new SecretKeySpec(aesKey.getBytes(), "AES");
        try {
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.ENCRYPT_MODE,key);
            byte[] byteContent = content.getBytes(StandardCharsets.UTF_8);
            return cipher.doFinal(byteContent);
        } catch (Exception e) {
            log("Exception: " + e.getMessage());
        }
        return null;
    }

    public static byte[] decrypt(byte[] content, String aesKey) {

        Key key = new SecretKeySpec(aesKey.getBytes(), "AES");
        try {
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.DECRYPT_MODE,key);
            return cipher.doFinal(content);
        } catch (Exception e) {
            log("Exception: " + e.getMessage());
        }
        return null;
    }

    public static String encryptBase64(String srcStr, String aesKey) {
        log("encryptBase64 IN: " + srcStr);
        byte[] data = encrypt(srcStr, aesKey);
        if (data == null) return null;
        String encodedStr = Base64.encodeToString(data, Base64.NO_WRAP);
        log("encryptBase64 OUT: " + encodedStr);
        return encodedStr;
    }

    public static String decryptBase64(String encodedStr, String aesKey) {
        log("decryptBase64 IN: " + encodedStr);
        byte[] data;
        try {
            // NO_WRAP matches encryptBase64; malformed Base64 throws and leads to null.
            data = Base64.decode(encodedStr, Base64.NO_WRAP);
            log("base64 ok " + data.length);
            data = decrypt(data, aesKey);
        } catch (Exception e) {
            log("Exception: " + e.getMessage());
            return null;
        }
        if (data == null) return null;
        // UTF-8 decoding mirrors the UTF-8 encoding done in encrypt.
        String str = new String(data, StandardCharsets.UTF_8);
        log("decryptBase64 OUT: " + str);
        return str;
    }

    private static void log(String msg) {
    }
}
