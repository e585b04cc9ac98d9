/*
 * Turns a password string into an AES key by SHA-256 hashing its UTF-8 bytes, then encrypts or
 * decrypts UTF-8 text with AES in CBC mode with PKCS7 padding, carrying the ciphertext as
 * single-line Base64. Both directions share the same key derivation and the same static IV, so a
 * string from encrypt only comes back through decrypt with the same password.
 */
package com.iqiyi.qilin.trans.crypto;

import android.util.Base64;

import com.iqiyi.qilin.trans.common.Logger;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Class to encrypt/decrypt the given data.
 */
public final class AesCipher {

    /**
     * Sixteen bytes, one AES block, as CBC requires for its IV; both methods must use this same
     * array for decrypt to reverse encrypt.
     */
    private static final byte[] iv = {0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};

    private static SecretKeySpec deriveKey(String password)
            throws NoSuchAlgorithmException, UnsupportedEncodingException {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] bytes = password.getBytes("UTF-8");
        digest.update(bytes, 0, bytes.length);
        // SHA-256 always gives 32 bytes, so the key is AES-256 whatever the password length.
        byte[] key = digest.digest();
        return new SecretKeySpec(key, "AES");
    }

    /**
     * 使用固定密钥加密
     */
    public static String encrypt(String key, String data) throws GeneralSecurityException {
        try {
            SecretKeySpec sk = deriveKey(key);
            byte[] clear = data.getBytes("UTF-8");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
            cipher.init(Cipher.ENCRYPT_MODE, sk, new IvParameterSpec(iv));
            byte[] encrypted = cipher.doFinal(clear);
            // NO_WRAP keeps the output on one line and matches the flag decrypt uses to read it
            // back.
            return Base64.encodeToString(encrypted, Base64.NO_WRAP);
        } catch (UnsupportedEncodingException e) {
            Logger.errorWithCause("UnsupportedEncodingException e", e);
            // Charset failures are rewrapped so callers only have to handle
            // GeneralSecurityException.
            throw new GeneralSecurityException(e);
        }
    }

    /**
     * 使用固定密钥解密
     */
    public static String decrypt(String key, String resultStr) throws GeneralSecurityException {
        try {
            SecretKeySpec sk = deriveKey(key);
            byte[] encrypted = Base64.decode(resultStr, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
            cipher.init(Cipher.DECRYPT_MODE, sk, new IvParameterSpec(iv));
            // A wrong password or altered input normally fails here with BadPaddingException,
            // itself a GeneralSecurityException, rather than returning garbled text.
            byte[] decrypted = cipher.doFinal(encrypted);
            return new String(decrypted, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Logger.errorWithCause("UnsupportedEncodingException ", e);
            throw new GeneralSecurityException(e);
        }
    }
}
