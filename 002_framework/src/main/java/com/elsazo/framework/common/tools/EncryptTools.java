/*
 * Hashes strings with MessageDigest or HMAC-SHA256 and turns the bytes into lowercase hex. Blank
 * input and algorithm failures come back as null instead of exceptions.
 */
package com.elsazo.framework.common.tools;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 加密算法工具类
 *
 */
public class EncryptTools {

    private static Logger log = LoggerFactory.getLogger(EncryptTools.class);

    private EncryptTools() {
    }

    public static String md5(String str) {
        return encode(str, "MD5");
    }

    public static String sha256(String str) {
        return encode(str, "SHA-256");
    }

    /**
     * 通用密码加密策略
     * @param str
     * @return
     */
    public static String createPassword(String str) {
        // Chains two digests: the 64-character SHA-256 hex string is itself hashed with MD5,
        // giving a 32-character hex result.
        return md5(sha256(str));
    }

    public static String hmacSHA256(String data, String key) {
        if (StringTools.isBlank(data, key)) {
            return null;
        }
        try {
            final String method = "HmacSHA256";
            Mac mac = Mac.getInstance(method);
            // Key and data are both encoded as UTF-8. Any failure, including a rejected key, is
            // logged and turned into null.
            SecretKeySpec secretKey = new SecretKeySpec(key.getBytes(StringTools.UTF8.name()), method);
            mac.init(secretKey);
            byte[] array = mac.doFinal(data.getBytes(StringTools.UTF8.name()));
            return byteArray2StringBuilder(array).toString();
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return null;
        }
    }

    /**
     * @param str
     * @param method MD5,SHA-1,SHA-224,SHA-256,SHA-384,SHA-512
     * @return
     */
    private static String encode(String str, String method) {
        if (StringTools.isBlank(str)) {
            return null;
        }
        try {
            MessageDigest md = MessageDigest.getInstance(method);
            // Uses the platform default charset, unlike the UTF-8 used in hmacSHA256.
            byte[] array = md.digest(str.getBytes());
            return byteArray2StringBuilder(array).toString();
        } catch (NoSuchAlgorithmException e) {
            log.error(e.getMessage(), e);
            return null;
        }
    }

    public static StringBuilder byteArray2StringBuilder(byte[] array){
        StringBuilder sb = new StringBuilder();
        for (byte anArray : array) {
            // OR-ing 0x100 forces three hex digits so a leading zero survives: byte 0x0A gives 10a
            // and then 0a, while byte -1 masks to 0xFF and gives 1ff and then ff.
            sb.append(Integer.toHexString((anArray & 0xFF) | 0x100).substring(1, 3));
        }
        return sb;
    }
}
