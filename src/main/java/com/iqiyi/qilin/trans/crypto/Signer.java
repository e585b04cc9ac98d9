/*
 * Derives a per-app AES password from an app id and hands the work to AesCipher for encryption or
 * decryption. The password is the MD5 of the app id, a fixed string and the reversed app id, then
 * the lowercase SHA-1 hex of that MD5 text. If the SHA-1 step yields nothing, the MD5 text is used
 * as the password.
 */
package com.iqiyi.qilin.trans.crypto;

import com.iqiyi.qilin.trans.util.TransUtils;

import java.security.MessageDigest;

public final class Signer {

    public static String encrypt(String content, String appId) throws Exception {
        return AesCipher.encrypt(buildKey(appId), content);
    }


    public static String decrypt(String resultStr, String appId) throws Exception {
        return AesCipher.decrypt(buildKey(appId), resultStr);
    }


    private static String buildKey(String appId) {
        String appIdHash;
        String result;
        String reversedAppId;
        // String concatenation below turns both a null appId and this null reversedAppId into the
        // letters "null".
        if (!TransUtils.isNotEmpty(appId)) {
            reversedAppId = null;
        } else {
            reversedAppId = new StringBuffer(appId).reverse().toString();
        }
        appIdHash = TransUtils.md5(appId + "1.0.11" + reversedAppId);
        // hash runs twice on the same input and gives the same value both times. The code falls
        // back to the MD5 text only when hashing fails or that text is empty.
        if (TransUtils.isNotEmpty(hash("SHA1", appIdHash))) {
            result = hash("SHA1", appIdHash);
        } else {
            result = appIdHash;
        }
        return result;
    }

    private static String hash(String algorithm, String text) {
        char[] hexDigits = new char[]{'0', '1', '2', '3', '4', '5', '6', '7', '8',
                '9', 'a', 'b', 'c', 'd', 'e', 'f'};
        if (!TransUtils.isNotEmpty(text)) {
            return null;
        }
        try {
            MessageDigest instance = MessageDigest.getInstance(algorithm);
            instance.update(text.getBytes("UTF-8"));
            byte[] digest = instance.digest();
            char[] str = new char[digest.length * 2];
            int k = 0;
            for (byte b : digest) {
                // Each byte becomes two lowercase hex digits, high nibble first. The & 0xf drops
                // the sign bits that promotion adds, so -1 (0xff) gives "ff".
                str[k++] = hexDigits[b >>> 4 & 0xf];
                str[k++] = hexDigits[b & 0xf];
            }
            return new String(str);
        } catch (Exception e) {
            return null;
        }
    }

}
