/*
 * Dispatches encryption and decryption to XCryptionUtil by the chosen algorithm, AES128 or RC4,
 * for both strings and byte arrays. The Bytes and BytesNoB64 method pairs differ only in the last
 * boolean they pass on: true for the first and false for the second. RC4 goes through the single
 * encryptRC4 routine in both directions, and a boolean argument selects the direction. Any
 * algorithm other than the two listed, including null, throws ErrInputAlg. The two static atlas
 * methods strip the nine-character header from the content and decrypt the rest with a secret and
 * IV that the caller supplies.
 */
package com.taobao.wsgsvr;

import com.taobao.wsgutil.XCryptionUtil;

public class Encrypt {

    public enum ENC_ALG {
        AES128,
        RC4,
        ;
    }

    /**
     * A null alg matches neither branch and reaches the else branch, so it throws ErrInputAlg
     * rather than a NullPointerException; the same holds for every method here.
     */
    public String encryptString(ENC_ALG alg, String encryptKey, String content) throws WsgException {

        if ( alg == ENC_ALG.AES128 ) {
            return XCryptionUtil.encrypt(content, encryptKey);
        }
        else if ( alg == ENC_ALG.RC4 ) {
            return XCryptionUtil.encryptRC4(content, encryptKey, true);
        }
        else {
            throw new WsgException(WsgException.ErrorCode.ErrInputAlg);
        }
    }

    public String decryptString(ENC_ALG alg, String decryptKey, String content) throws WsgException {

        if ( alg == ENC_ALG.AES128 ) {
            return XCryptionUtil.decrypt(content, decryptKey);
        }
        else if ( alg == ENC_ALG.RC4 ) {
            // This is the same routine as encryption; passing false here instead of true selects
            // the reverse direction.
            return XCryptionUtil.encryptRC4(content, decryptKey, false);
        }
        else {
            throw new WsgException(WsgException.ErrorCode.ErrInputAlg);
        }
    }

    public byte[] encryptBytes(ENC_ALG alg, String encryptKey, byte[] content) throws WsgException {

        if ( alg == ENC_ALG.AES128 ) {
            return XCryptionUtil.encrypt(content, encryptKey, true);
        }
        else if ( alg == ENC_ALG.RC4 ) {
            return XCryptionUtil.encryptRC4(content, encryptKey, true, true);
        }
        else {
            throw new WsgException(WsgException.ErrorCode.ErrInputAlg);
        }
    }

    public byte[] decryptBytes(ENC_ALG alg, String decryptKey, byte[] content) throws WsgException {

        if ( alg == ENC_ALG.AES128 ) {
            return XCryptionUtil.decrypt(content, decryptKey, true);
        }
        else if ( alg == ENC_ALG.RC4 ) {
            return XCryptionUtil.encryptRC4(content, decryptKey, false, true);
        }
        else {
            throw new WsgException(WsgException.ErrorCode.ErrInputAlg);
        }
    }

    /**
     * Same as encryptBytes, except that the last flag passed to XCryptionUtil is false.
     */
    public byte[] encryptBytesNoB64(ENC_ALG alg, String encryptKey, byte[] content) throws WsgException {

        if ( alg == ENC_ALG.AES128 ) {
            return XCryptionUtil.encrypt(content, encryptKey, false);
        }
        else if ( alg == ENC_ALG.RC4 ) {
            return XCryptionUtil.encryptRC4(content, encryptKey, true, false);
        }
        else {
            throw new WsgException(WsgException.ErrorCode.ErrInputAlg);
        }
    }

    public byte[] decryptBytesNoB64(ENC_ALG alg, String decryptKey, byte[] content) throws WsgException {

        if ( alg == ENC_ALG.AES128 ) {
            return XCryptionUtil.decrypt(content, decryptKey, false);
        }
        else if ( alg == ENC_ALG.RC4 ) {
            return XCryptionUtil.encryptRC4(content, decryptKey, false, false);
        }
        else {
            throw new WsgException(WsgException.ErrorCode.ErrInputAlg);
        }
    }


    /**
     * Requires content of at least nine characters and a secret of at least 16 characters, and
     * otherwise throws ErrInputAlg. The first nine characters are dropped, so for ten-character
     * content only the last character reaches decrypt.
     */
    public static String atlasDecryptString(String content, String secret, String iv) throws WsgException {
        if ( content != null && content.length() >= AtlasSignHeader.HEADER_LENGTH && secret != null && secret.length() >= 16) {
            return XCryptionUtil.decrypt(content.substring(AtlasSignHeader.HEADER_LENGTH), secret, iv);
        } else {
            throw new WsgException(WsgException.ErrorCode.ErrInputAlg);
        }
    }

    /**
     * Same checks and slicing as atlasDecryptString, but binaryDecrypt returns the decrypted
     * result as bytes.
     */
    public static byte[] atlasDecryptBytes(String content, String secret, String iv) throws WsgException {
        if ( content != null && content.length() >= AtlasSignHeader.HEADER_LENGTH && secret != null && secret.length() >= 16) {
            return XCryptionUtil.binaryDecrypt(content.substring(AtlasSignHeader.HEADER_LENGTH), secret, iv);
        } else {
            throw new WsgException(WsgException.ErrorCode.ErrInputAlg);
        }
    }
}
