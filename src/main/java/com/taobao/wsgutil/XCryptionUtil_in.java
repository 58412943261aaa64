/*
 * Seed-key ciphers treat the seed key as an app secret. They give raw-byte AES whose key and iv
 * both come from the seed's MD5 hex.
 */
package com.taobao.wsgutil;

import com.taobao.wsgsvr.WsgException;

public class XCryptionUtil_in {

	public static byte[] encryptWithSeedKey(byte[] content, String seedKey) throws WsgException {
		return XCryptionUtil.encrypt(content, seedKey, false);
	}

	public static byte[] decryptWithSeedKey(byte[] content, String seedKey) throws WsgException {
		return XCryptionUtil.decrypt(content, seedKey, false);
	}
}
