/*
 * Encrypts a string with an RSA public key given as Base64 X.509 bytes, using PKCS#1 v1.5 padding.
 * One RSA operation takes only a limited input, so the plaintext bytes are cut into 117-byte
 * chunks. Each chunk is encrypted on its own, and the ciphertext blocks are concatenated and
 * Base64-encoded. Any exception is printed and reported to the caller as a null result.
 */
package com.iqiyi.qilin.trans.crypto;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;

public final class RsaCipher {
    private static String transformation = "RSA/ECB/PKCS1Padding";
    /**
     * Public so callers can pass it as base64Key; encrypt never reads this field because its local
     * variable of the same name shadows it.
     */
    public static String publicKey = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADC"
            + "BiQKBgQDbMlYtczdgLr1u3t+dddyM/LRs\n"
            + "ALBB4xn662Xa9C/pFTw1cUVBJDDy0/wgspz1NbQXJVxEaj3HHtzfCyZ4SHAe5MIk\n"
            + "9X6CBSWGzSNdmHlGQOuHK1n7AHZa8Wp96mu/JpDO5bSGodoxPYHDO+zSxVGxmlLP\n"
            + "zqcwnQ+aXr+QPDjT7wIDAQAB";


    /**
     * Get the cipher data from a plain text
     *
     * @return cipher data
     */
    public static String encrypt(String base64Key, String plainTextData) {
        try {
            Cipher cipher = Cipher.getInstance(transformation);
            PublicKey publicKey = parsePublicKey(base64Key);
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);
            // getBytes() uses the platform default charset, which is UTF-8 on Android.
            byte[] output = plainTextData.getBytes();
            ByteArrayInputStream bain = new ByteArrayInputStream(output);
            ByteArrayOutputStream baout = new ByteArrayOutputStream();
            // With a 1024-bit key, a 128-byte modulus minus 11 bytes of PKCS#1 v1.5 padding
            // overhead leaves 117 bytes of plaintext per block.
            byte[] buffer = new byte[117];

            int len;
            byte[] temp;
            while ((len = bain.read(buffer)) != -1) {
                // A short final read is copied into an array of exactly len bytes, so stale bytes
                // from the previous chunk are not encrypted. For example, 250 bytes give chunks of
                // 117, 117 and 16, which a 1024-bit key turns into three 128-byte blocks, 384
                // bytes before Base64.
                if (buffer.length == len) {
                    temp = buffer;
                } else {
                    temp = new byte[len];
                    System.arraycopy(buffer, 0, temp, 0, len);
                }

                // doFinal resets the cipher after each call, so every chunk is encrypted
                // independently with fresh padding.
                byte[] block = cipher.doFinal(temp);
                baout.write(block);
            }

            return Base64.encodeToString(baout.toByteArray(), Base64.NO_WRAP);
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Reached only after an exception, so callers must check for null.
        return null;
    }


    /**
     * Decodes the Base64 text and builds the key from its X.509 SubjectPublicKeyInfo bytes;
     * malformed input throws, and encrypt turns that into null.
     */
    private static PublicKey parsePublicKey(String base64Key) throws Exception {
        byte[] rawCert = Base64.decode(base64Key, Base64.NO_WRAP);
        X509EncodedKeySpec x509EncodedKeySpec = new X509EncodedKeySpec(rawCert);
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        return keyFactory.generatePublic(x509EncodedKeySpec);
    }

}
