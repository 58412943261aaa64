/*
 * Verifies signatures over content with a key that the caller passes in, using MD5, HMAC-SHA1, or
 * a variant whose first sign character is a flag. It also unwraps encrypted cookies whose payload
 * carries its own HMAC. doSignCheck rejects null or empty inputs before choosing the algorithm.
 * checkSafeCookie drops a five-character prefix, decrypts the rest with the key, splits off a
 * 40-character signature, and returns the remaining data only if the HMAC matches.
 */
package com.taobao.wsgsvr;

import com.taobao.wsgutil.SignCheckUtil;
import com.taobao.wsgutil.XCryptionUtil;

public class SignCheck {
    public enum SIGN_ALG {
        MD5,
        HMACSHA1,
        SIMHMACSHA1,
        ;
    }


    //! @brief get Sim detect result from sign
    //! @param sign sign string
    //! @return true means no sim; false means has sim
    protected boolean SimHmacSha1GetSimDetectResult(String sign) {
        if (sign.charAt(0) == '0') {
            return true;
        } else {
            return false;
        }
    }

    public boolean doSignCheck(SIGN_ALG alg, String content, String signKey, String sign) throws WsgException {
        // invalid input check
        if (content == null || signKey == null || sign == null || content.length() == 0 || signKey.length() == 0
                || sign.length() == 0) {
            throw new WsgException(WsgException.ErrorCode.ErrInputData);
        }

        if (alg == SIGN_ALG.HMACSHA1) {
            return SignCheckUtil.checkHmacSHA1(content, signKey, sign);
        } else if (alg == SIGN_ALG.MD5) {
            return SignCheckUtil.checkMD5(content, signKey, sign);
        } else if (alg == SIGN_ALG.SIMHMACSHA1) {
            // The flag character is both prepended to the content before hashing and checked
            // afterwards. Example: sign "1xyz" checks the HMAC of "1"+content against "xyz", and
            // even a match returns false because the flag is not '0'.
            char cSim = sign.charAt(0);
            String signReal = sign.substring(1);
            content = cSim + content;

            boolean res = SignCheckUtil.checkHmacSHA1(content, signKey, signReal);

            return res && SimHmacSha1GetSimDetectResult(sign);
        } else {
            throw new WsgException(WsgException.ErrorCode.ErrInputAlg);
        }
    }

    public String checkSafeCookie(String content, String key) throws WsgException {
        // invalid input check
        if (content == null || key == null) {
            throw new WsgException(WsgException.ErrorCode.ErrInputData);
        }
        // 45 is the five prefix characters plus at least 40 more; any failure in decryption
        // becomes ErrInputData.
        if (content.length() < 45 || key.length() == 0) {
            throw new WsgException(WsgException.ErrorCode.ErrInputData);
        }

        // read data from content
        String encrypted = content.substring(5);
        String decrypted = null;
        try {
            decrypted = XCryptionUtil.decrypt(encrypted, key);
        } catch (Exception e) {
            throw new WsgException(WsgException.ErrorCode.ErrInputData);
        }
        // The decrypted text must hold at least the 40-character signature; with exactly 40
        // characters, the data returned on a match is empty.
        if (null == decrypted || decrypted.length() < 40) {
            throw new WsgException(WsgException.ErrorCode.ErrInputData);
        }
        String signed = decrypted.substring(0, 40);
        String data = decrypted.substring(40);

        // compute sign and compare
        if (SignCheckUtil.checkHmacSHA1(data, key, signed)) {
            return data;
        }
        // A signature mismatch is reported with the same code as malformed input.
        throw new WsgException(WsgException.ErrorCode.ErrInputData);
    }
}
