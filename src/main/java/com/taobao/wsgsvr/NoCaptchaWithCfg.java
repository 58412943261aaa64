/*
 * Decrypts content whose prefix names the configured secret to use. Characters 1 and 2 are a
 * two-digit hex key length n, and the n+3 characters starting at index 3 are the name of the
 * secret in the config. The rest is Base64 ciphertext, decrypted with AES/CBC/PKCS5Padding, where
 * the first 16 characters of the secret's MD5 hash serve as both the key and the IV. Character 0
 * is never read.
 */
package com.taobao.wsgsvr;

import com.taobao.wsgutil.Base64;
import com.taobao.wsgutil.ConfHandler;
import com.taobao.wsgutil.HashUtils;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class NoCaptchaWithCfg {

    private ConfHandler cfg = null;

    /**
     * 配置文件路径
     *
     * @param cfgPath
     * @throws WsgException
     */
    public NoCaptchaWithCfg(String cfgPath) throws WsgException {
        cfg = ConfHandler.getInstance(cfgPath);
        if (cfg == null) {
            throw new WsgException(WsgException.ErrorCode.ErrNoCfgLoaded);
        }
    }

    /*
     * 使用密钥解密
     */
    public String noCaptchaDecrypt(String content) throws WsgException {
        // Six characters is only a floor; the real required length is checked again once the key
        // length is known.
        if (content == null || content.length() < 3 * 2) {
            throw new WsgException(WsgException.ErrorCode.ErrInputData);
        }

        String keyLengthHigh = content.substring(1, 2);
        String keyLengthLow = content.substring(2, 3);

        byte[] h = null;
        byte[] l = null;
        try {
            h = keyLengthHigh.getBytes("UTF-8");
            l = keyLengthLow.getBytes("UTF-8");
        } catch (Exception e) { // impossible to catch
            throw new WsgException(WsgException.ErrorCode.ErrInputData);
        }

        int x;
        // Each digit is decoded by hand from its first UTF-8 byte, and either letter case is
        // accepted; a character that is not hex makes the method return null instead of throwing.
        if (h[0] >= '0' && h[0] <= '9') {
            x = h[0] - '0';
        } else if (h[0] >= 'a' && h[0] <= 'f') {
            x = h[0] - 'a' + 10;
        } else if (h[0] >= 'A' && h[0] <= 'F') {
            x = h[0] - 'A' + 10;
        } else {
            return null;
        }

        int y;
        if (l[0] >= '0' && l[0] <= '9') {
            y = l[0] - '0';
        } else if (l[0] >= 'a' && l[0] <= 'f') {
            y = l[0] - 'a' + 10;
        } else if (l[0] >= 'A' && l[0] <= 'F') {
            y = l[0] - 'A' + 10;
        } else {
            return null;
        }

        // Example: the digits "1a" give 1*16+10 = 26, so the secret name spans indices 3 to 31 and
        // the ciphertext starts at index 32.
        int keyLen = x * 16 + y; // parse keyLen from Hex string

        System.out.println("keyLength: " + keyLen);

        int strStart = 3 + keyLen + 3;
        // This keeps the secret-name slice below in range; the ciphertext after it may still be
        // empty.
        if (content.length() < strStart) {
            throw new WsgException(WsgException.ErrorCode.ErrInputData);
        }

        String noCaptchaSecret = cfg.getSecret(content.substring(3, strStart));

        if (null == noCaptchaSecret) {
            throw new WsgException(WsgException.ErrorCode.ErrNoSuchKey);
        }

        try {
            // The first 16 characters of the MD5 hash, encoded as UTF-8, form both the AES key and
            // the IV, so the encrypting side must derive them the same way.
            String pk = HashUtils.hash(noCaptchaSecret, "MD5").substring(0, 16);

            SecretKeySpec key = new SecretKeySpec(pk.getBytes("UTF-8"), "AES");

            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            IvParameterSpec iv = new IvParameterSpec(pk.getBytes("UTF-8"));
            cipher.init(Cipher.DECRYPT_MODE, key, iv);
            byte[] aes = cipher.doFinal(Base64.decode(content.substring(strStart)));

            return new String(aes, "UTF-8");

        } catch (Exception e) {
            // Any failure in hashing, Base64 decoding, padding or charset handling is reported as
            // ErrInputData.
            throw new WsgException(WsgException.ErrorCode.ErrInputData);
        }
    }
}
