/*
 * Decrypts header-prefixed content using secrets looked up in a configuration that is loaded once,
 * at construction. The eight characters after the platform character (type, app id and hex
 * version) name the secret to use, and the config entry "iv" supplies the IV. Everything after the
 * nine-character header is decrypted.
 */
package com.taobao.wsgsvr;

import com.taobao.wsgutil.ConfHandler;
import com.taobao.wsgutil.XCryptionUtil;

public class EncryptWithCfg {

    private ConfHandler cfg = null;

    public EncryptWithCfg(String cfgPath) throws WsgException {
        cfg = ConfHandler.getInstance(cfgPath);
        if (cfg == null) {
            throw new WsgException(WsgException.ErrorCode.ErrNoCfgLoaded);
        }
    }

    public String atlasDecryptString(String content) throws WsgException {
        if ( content == null || content.length() < AtlasSignHeader.HEADER_LENGTH ) {
            throw new WsgException(WsgException.ErrorCode.ErrInputData);
        }

        // Example: for content "AB1234003..." the lookup key is "B1234003". Unlike
        // atlasDecryptBytes, this method passes a null secret straight on to decrypt.
        String atlasSignSecret = cfg.getSecretWithVersion(content.substring(AtlasSignHeader.PLATFORM_LENGTH, AtlasSignHeader.HEADER_LENGTH));
        String atlasIV = cfg.getSecret("iv");

        return XCryptionUtil.decrypt(content.substring(AtlasSignHeader.HEADER_LENGTH), atlasSignSecret, atlasIV);
    }

    public byte[] atlasDecryptBytes(String content) throws WsgException {
        if ( content == null || content.length() < AtlasSignHeader.HEADER_LENGTH ) {
            throw new WsgException(WsgException.ErrorCode.ErrInputData);
        }

        String atlasSignSecret = cfg.getSecretWithVersion(content.substring(AtlasSignHeader.PLATFORM_LENGTH, AtlasSignHeader.HEADER_LENGTH));
        // A missing secret for this header is reported as ErrInputData.
        if ( atlasSignSecret == null ) {
            throw new WsgException(WsgException.ErrorCode.ErrInputData);
        }

        String atlasIV = cfg.getSecret("iv");
        return XCryptionUtil.binaryDecrypt(content.substring(AtlasSignHeader.HEADER_LENGTH), atlasSignSecret, atlasIV);
    }
}
