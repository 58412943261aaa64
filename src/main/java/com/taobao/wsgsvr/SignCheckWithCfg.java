/*
 * Works like SignCheck, but takes its secrets from a configuration loaded at construction instead
 * of from the caller. doSignCheck treats signKey as a config name and verifies with the secret
 * found there. checkSafeCookie validates the cookie prefix, derives a per-version key name and
 * delegates to SignCheck. atlasSignCheck appends the app secret to the content and prefixes the
 * sign's nine-character header. It transforms that text through XCryptionUtil.atlasEncryptForSign
 * with the config, then checks the rest of the sign as an HMAC-SHA1 of the result.
 */
package com.taobao.wsgsvr;

import com.taobao.wsgutil.ConfHandler;
import com.taobao.wsgutil.SignCheckUtil;
import com.taobao.wsgutil.XCryptionUtil;

public class SignCheckWithCfg {
    public enum SIGN_ALG {
        MD5,
        HMACSHA1,
        SIMHMACSHA1,
        ;
    }

    private ConfHandler cfg = null;

    public SignCheckWithCfg(String cfgPath) throws WsgException {
        cfg = ConfHandler.getInstance(cfgPath);
        if (cfg == null) {
            throw new WsgException(WsgException.ErrorCode.ErrNoCfgLoaded);
        }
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

        // Whatever getSecret returns for the name is passed on unchanged; there is no null check
        // here.
        String appSecret = cfg.getSecret(signKey);

        if (alg == SIGN_ALG.HMACSHA1) {
            return SignCheckUtil.checkHmacSHA1(content, appSecret, sign);
        } else if (alg == SIGN_ALG.MD5) {
            return SignCheckUtil.checkMD5(content, appSecret, sign);
        } else if (alg == SIGN_ALG.SIMHMACSHA1) {
            char cSim = sign.charAt(0);
            String signReal = sign.substring(1);
            content = cSim + content;

            boolean res = SignCheckUtil.checkHmacSHA1(content, appSecret, signReal);

            return res && SimHmacSha1GetSimDetectResult(sign);
        } else {
            throw new WsgException(WsgException.ErrorCode.ErrInputAlg);
        }
    }

    public String checkSafeCookie(String content, String key) throws WsgException {
        // invalid input check
        if (content == null) {
            throw new WsgException(WsgException.ErrorCode.ErrInputData);
        }
        if (content.length() < 45) {
            throw new WsgException(WsgException.ErrorCode.ErrInputData);
        }
        if ( (content.charAt(0) != 'A' && content.charAt(0) != 'I') || content.charAt(1) != 'E') {
            throw new WsgException(WsgException.ErrorCode.ErrInputData);
        }

        String strHeader = content.substring(0, 5);
        // The bare key must exist in the config, even though the secret actually used is the one
        // under the suffixed name.
        if (!cfg.hasKey(key)) {
            throw new WsgException(WsgException.ErrorCode.ErrNoSuchKey);
        }
        String appSec = cfg.getSecret(key + strHeader.substring(2, 5));
        // SignCheck repeats the length check, drops the same five characters, and throws
        // ErrInputData if appSec is null or empty.
        return new SignCheck().checkSafeCookie(content, appSec);
    }

    public boolean atlasSignCheck(String content, String key, String sign) throws WsgException {
        // invalid input check
        if (sign == null || key == null ||content == null || sign.length() < AtlasSignHeader.HEADER_LENGTH || key.length() == 0 ||content.length() == 0) {
            throw new WsgException(WsgException.ErrorCode.ErrInputData);
        }

        String appSecret = cfg.getSecret(key);

        // Example: content "a=1" with secret "s" becomes "a=1&s", and then the sign's first nine
        // characters are prepended before atlasEncryptForSign.
        String plain = content + "&" + appSecret;

        String version = sign.substring(0, AtlasSignHeader.HEADER_LENGTH);
        plain = XCryptionUtil.atlasEncryptForSign(version + plain, cfg);
        // The same app secret is both appended to the plain text and used as the HMAC key.
        return SignCheckUtil.checkHmacSHA1(plain, appSecret, sign.substring(AtlasSignHeader.HEADER_LENGTH));
    }
}
