/*
 * Thin instance wrapper that forwards seed-key encryption and decryption of byte arrays to
 * XCryptionUtil_in and adds no checks of its own.
 */
package com.taobao.wsgsvr;

import com.taobao.wsgutil.XCryptionUtil_in;

public class SeedKey {
    public byte[] encryptWithSeedKey(byte[] content, String encryptKey) throws WsgException {
        return XCryptionUtil_in.encryptWithSeedKey(content, encryptKey);
    }

    public byte[] decryptWithSeedKey(byte[] content, String decryptKey) throws WsgException {
        return XCryptionUtil_in.decryptWithSeedKey(content, decryptKey);
    }
}
