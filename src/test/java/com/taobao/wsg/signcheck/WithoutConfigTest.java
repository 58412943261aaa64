/*
 * Exercises the entry points that take secrets directly. SignCheck and CheckWithoutConfig are
 * tested for MD5, HMACSHA1, SIMHMACSHA1, atlas and safe-cookie signs. Encrypt, SeedKey and
 * CheckWithoutConfig are tested for AES, RC4, seed-key and atlas ciphers. Expected values come
 * from TestSupport's JDK-only helpers, so each test checks the library against an independent
 * computation as well as its own round trip. Rejection tests fix the WsgException or
 * CheckException code for bad lengths, short keys, wrong secrets and tampered data.
 */
package com.taobao.wsg.signcheck;

import static com.taobao.TestSupport.*;
import static org.junit.Assert.*;

import com.taobao.wsg.signcheck.CheckException.EM_ERROR_CODE;
import com.taobao.wsgsvr.Encrypt;
import com.taobao.wsgsvr.Encrypt.ENC_ALG;
import com.taobao.wsgsvr.SeedKey;
import com.taobao.wsgsvr.SignCheck;
import com.taobao.wsgsvr.SignCheck.SIGN_ALG;
import com.taobao.wsgsvr.WsgException;
import com.taobao.wsgsvr.WsgException.ErrorCode;
import com.taobao.wsgsvr.version;

import org.junit.Test;

/* The checks and ciphers that take their secrets from the caller */
public class WithoutConfigTest {
	private static final String INPUT = "a=1&b=2";
	private static final String PLAIN = "plain text, 明文";

	@Test
	public void signCheckWithGivenSecret() throws Exception {
		SignCheck signCheck = new SignCheck();
		String md5 = hex(md5(APP_SECRET + "&" + INPUT));
		String hmac = hmacSha1Hex(APP_SECRET, INPUT);

		assertTrue(signCheck.doSignCheck(SIGN_ALG.MD5, INPUT, APP_SECRET, md5));
		assertTrue(signCheck.doSignCheck(SIGN_ALG.HMACSHA1, INPUT, APP_SECRET, hmac));
		assertTrue(signCheck.doSignCheck(SIGN_ALG.SIMHMACSHA1, INPUT, APP_SECRET, "0" + hmacSha1Hex(APP_SECRET, "0" + INPUT)));
		assertTrue(CheckWithoutConfig.check("MD5", INPUT, APP_SECRET, md5));
		assertTrue(CheckWithoutConfig.check("HMACSHA1", INPUT, APP_SECRET, hmac));
		// Changing b from 2 to 3 alters the MD5 input, so the old sign fails.
		assertFalse(signCheck.doSignCheck(SIGN_ALG.MD5, "a=1&b=3", APP_SECRET, md5));
	}

	@Test
	public void signCheckRejectsWrongSignsAndInput() throws Exception {
		SignCheck signCheck = new SignCheck();
		assertFalse(signCheck.doSignCheck(SIGN_ALG.HMACSHA1, INPUT, APP_SECRET, hmacSha1Hex("other", INPUT)));
		assertFalse(CheckWithoutConfig.check("HMACSHA1", INPUT, APP_SECRET, hmacSha1Hex("other", INPUT)));
		// a valid HmacSHA1 behind a sim flag other than '0'
		assertFalse(signCheck.doSignCheck(SIGN_ALG.SIMHMACSHA1, INPUT, APP_SECRET, "1" + hmacSha1Hex(APP_SECRET, "1" + INPUT)));
		// Empty input is reported as an input error and a null algorithm as an algorithm error.
		assertWsg(ErrorCode.ErrInputData, () -> signCheck.doSignCheck(SIGN_ALG.MD5, "", APP_SECRET, "00"));
		assertWsg(ErrorCode.ErrInputAlg, () -> signCheck.doSignCheck(null, INPUT, APP_SECRET, "00"));
	}

	@Test
	public void atlasSignWithGivenSecrets() throws Exception {
		String normal = atlasSign(ATLAS_HEADER, INPUT, APP_SECRET, ATLAS_SECRET, IV);
		String fast = fastAtlasSign(ATLAS_HEADER, INPUT, APP_SECRET, ATLAS_SECRET, IV);
		// With an empty header this is just the 40 hex characters that fast2 then hashes.
		String fastHmac = atlasSign("", hmacSha1Hex(APP_SECRET, INPUT), APP_SECRET, ATLAS_SECRET, IV);
		// fast2 is the header plus Base64 of a 16-byte MD5, which is 24 characters.
		String fast2 = ATLAS_HEADER + base64(md5(fastHmac));

		// Each form has its own length: 9 + 40 for normal, 10 + 40 for fast, 9 + 24 for fast2.
		assertEquals(49, normal.length());
		assertEquals(50, fast.length());
		assertEquals(33, fast2.length());
		assertTrue(CheckWithoutConfig.checkAtlasSign(INPUT, APP_SECRET, IV, ATLAS_SECRET, normal));
		assertTrue(CheckWithoutConfig.checkAtlasSign(INPUT, APP_SECRET, IV, ATLAS_SECRET, fast));
		assertTrue(CheckWithoutConfig.checkAtlasSign(INPUT, APP_SECRET, IV, ATLAS_SECRET, fast2));
		assertFalse(CheckWithoutConfig.checkAtlasSign("a=1&b=3", APP_SECRET, IV, ATLAS_SECRET, normal));
	}

	@Test
	public void atlasSignRejectsBadLengthsAndShortKeys() throws Exception {
		String normal = atlasSign(ATLAS_HEADER, INPUT, APP_SECRET, ATLAS_SECRET, IV);
		String fast = fastAtlasSign(ATLAS_HEADER, INPUT, APP_SECRET, ATLAS_SECRET, IV);
		// Two extra characters make 51, a length none of the three forms has, and a null sign is
		// refused the same way.
		assertCheck(EM_ERROR_CODE.ER_DATA_ERROR, () -> CheckWithoutConfig.checkAtlasSign(INPUT, APP_SECRET, IV, ATLAS_SECRET, normal + "0a"));
		assertCheck(EM_ERROR_CODE.ER_DATA_ERROR, () -> CheckWithoutConfig.checkAtlasSign(INPUT, APP_SECRET, IV, ATLAS_SECRET, null));
		// "short iv" and "short secret" are under the 16 bytes the atlas key and iv need.
		assertCheck(EM_ERROR_CODE.ER_DATA_ERROR, () -> CheckWithoutConfig.checkAtlasSign(INPUT, APP_SECRET, "short iv", ATLAS_SECRET, normal));
		assertCheck(EM_ERROR_CODE.ER_DATA_ERROR, () -> CheckWithoutConfig.checkAtlasSign(INPUT, APP_SECRET, IV, "short secret", normal));
		// a 50-character sign whose 10th character is not '0'
		String notFast = fast.substring(0, 9) + "1" + fast.substring(10);
		assertCheck(EM_ERROR_CODE.ER_DATA_ERROR, () -> CheckWithoutConfig.checkAtlasSign(INPUT, APP_SECRET, IV, ATLAS_SECRET, notFast));
	}

	/** Encrypt's byte and NoB64 forms give the same cipher as its text form, and each decrypts back */
	static void encryptRoundTrips(ENC_ALG alg, String cipherText) throws Exception {
		Encrypt encrypt = new Encrypt();
		byte[] plain = utf8(PLAIN);
		assertEquals(PLAIN, encrypt.decryptString(alg, APP_SECRET, cipherText));
		// encryptBytes returns the Base64 text as bytes, while the NoB64 forms carry raw cipher
		// bytes.
		assertArrayEquals(utf8(cipherText), encrypt.encryptBytes(alg, APP_SECRET, plain));
		assertArrayEquals(plain, encrypt.decryptBytes(alg, APP_SECRET, utf8(cipherText)));
		byte[] raw = encrypt.encryptBytesNoB64(alg, APP_SECRET, plain);
		assertEquals(cipherText, base64(raw));
		assertArrayEquals(plain, encrypt.decryptBytesNoB64(alg, APP_SECRET, raw));
	}

	@Test
	public void aesWithAnAppSecret() throws Exception {
		byte[] plain = utf8(PLAIN);
		String cipherText = new Encrypt().encryptString(ENC_ALG.AES128, APP_SECRET, PLAIN);

		// Encrypt's AES128 matches the independent appAes derivation.
		assertEquals(appAes(APP_SECRET, PLAIN), cipherText);
		encryptRoundTrips(ENC_ALG.AES128, cipherText);
		assertEquals(cipherText, CheckWithoutConfig.encrypt(PLAIN, APP_SECRET));
		assertEquals(PLAIN, CheckWithoutConfig.decrypt(cipherText, APP_SECRET));
		assertArrayEquals(plain, CheckWithoutConfig.decrypt(CheckWithoutConfig.encrypt(plain, APP_SECRET), APP_SECRET));
		assertArrayEquals(plain, CheckWithoutConfig.decryptNoB64(CheckWithoutConfig.encryptNoB64(plain, APP_SECRET), APP_SECRET));
	}

	@Test
	public void aesRejectsWrongKeyAndAlgorithm() throws Exception {
		Encrypt encrypt = new Encrypt();
		String cipherText = encrypt.encryptString(ENC_ALG.AES128, APP_SECRET, PLAIN);
		// A wrong secret and non-Base64 text are both reported as ErrDataDecrypt; an empty secret
		// is bad input.
		assertWsg(ErrorCode.ErrDataDecrypt, () -> encrypt.decryptString(ENC_ALG.AES128, "wrongSecret", cipherText));
		assertWsg(ErrorCode.ErrDataDecrypt, () -> encrypt.decryptString(ENC_ALG.AES128, APP_SECRET, "not base64!"));
		assertWsg(ErrorCode.ErrInputData, () -> encrypt.encryptString(ENC_ALG.AES128, "", PLAIN));
		// A null algorithm is checked on both the text path and the raw byte path.
		assertWsg(ErrorCode.ErrInputAlg, () -> encrypt.encryptString(null, APP_SECRET, PLAIN));
		assertWsg(ErrorCode.ErrInputAlg, () -> encrypt.decryptBytesNoB64(null, APP_SECRET, utf8(PLAIN)));
	}

	@Test
	public void rc4RoundTrips() throws Exception {
		byte[] plain = utf8(PLAIN);
		String cipherText = new Encrypt().encryptString(ENC_ALG.RC4, APP_SECRET, PLAIN);

		// RC4 has no padding to check, so a wrong key yields different text instead of an error.
		assertNotEquals(PLAIN, new Encrypt().decryptString(ENC_ALG.RC4, "otherSecret", cipherText));
		encryptRoundTrips(ENC_ALG.RC4, cipherText);
		assertEquals(cipherText, CheckWithoutConfig.encryptRC4(PLAIN, APP_SECRET));
		assertEquals(PLAIN, CheckWithoutConfig.decryptRC4(cipherText, APP_SECRET));
		assertArrayEquals(plain, CheckWithoutConfig.decryptRC4(CheckWithoutConfig.encryptRC4(plain, APP_SECRET), APP_SECRET));
		assertArrayEquals(plain, CheckWithoutConfig.decryptRC4NoB64(CheckWithoutConfig.encryptRC4NoB64(plain, APP_SECRET), APP_SECRET));
	}

	@Test
	public void seedKeyRoundTrips() throws Exception {
		SeedKey seedKey = new SeedKey();
		byte[] plain = utf8(PLAIN);
		byte[] cipher = seedKey.encryptWithSeedKey(plain, "seed");

		// The seed key acts as an app secret: the raw cipher, once Base64-encoded, equals appAes
		// under "seed".
		assertEquals(appAes("seed", PLAIN), base64(cipher));
		assertArrayEquals(plain, seedKey.decryptWithSeedKey(cipher, "seed"));
		assertArrayEquals(plain, CheckWithoutConfig.decryptWithSeedKey(CheckWithoutConfig.encryptWithSeedKey(plain, "seed"), "seed"));
		assertThrows(WsgException.class, () -> seedKey.decryptWithSeedKey(cipher, "other seed"));
	}

	@Test
	public void safeCookieWithGivenSecret() throws Exception {
		String cookie = safeCookie("AE001", COOKIE_SECRET, "user=42");
		assertEquals("user=42", new SignCheck().checkSafeCookie(cookie, COOKIE_SECRET));
		// SignCheck and CheckWithoutConfig return the same data that follows the 40-hex HMAC.
		assertEquals("user=42", CheckWithoutConfig.decryptSafeCookie(cookie, COOKIE_SECRET));
		assertThrows(WsgException.class, () -> new SignCheck().checkSafeCookie(cookie, "otherSecret"));
	}

	@Test
	public void safeCookieRejectsTamperedAndShortCookies() throws Exception {
		// The HMAC covers user=42 but the data says user=43, so the embedded sign no longer
		// matches.
		String tampered = "AE001" + appAes(COOKIE_SECRET, hmacSha1Hex(COOKIE_SECRET, "user=42") + "user=43");
		assertWsg(ErrorCode.ErrInputData, () -> new SignCheck().checkSafeCookie(tampered, COOKIE_SECRET));
		// SignCheck reports this as ErrInputData, CheckWithoutConfig as ER_SIGN_CHECK_FAILED.
		assertCheck(EM_ERROR_CODE.ER_SIGN_CHECK_FAILED, () -> CheckWithoutConfig.decryptSafeCookie(tampered, COOKIE_SECRET));
		// 44 characters keep the 5-character header and 39 Base64 characters, which is not a whole
		// number of Base64 groups.
		String shortCookie = tampered.substring(0, 44);
		assertWsg(ErrorCode.ErrInputData, () -> new SignCheck().checkSafeCookie(shortCookie, COOKIE_SECRET));
		assertCheck(EM_ERROR_CODE.ER_DATA_ERROR, () -> CheckWithoutConfig.decryptSafeCookie(shortCookie, COOKIE_SECRET));
	}

	@Test
	public void atlasDecryptWithGivenSecretAndIv() throws Exception {
		String content = ATLAS_HEADER + aes(ATLAS_SECRET, IV, PLAIN);
		assertEquals(PLAIN, Encrypt.atlasDecryptString(content, ATLAS_SECRET, IV));
		assertArrayEquals(utf8(PLAIN), Encrypt.atlasDecryptBytes(content, ATLAS_SECRET, IV));
		assertEquals(PLAIN, CheckWithoutConfig.atlasDecrypt(content, ATLAS_SECRET, IV));
		assertArrayEquals(utf8(PLAIN), CheckWithoutConfig.atlasBinaryDecrypt(content, ATLAS_SECRET, IV));

		// A short atlas secret gives ErrInputAlg from Encrypt but ER_DATA_ERROR from
		// CheckWithoutConfig. A short iv passed to CheckWithoutConfig.atlasDecrypt surfaces as a
		// WsgException.
		assertWsg(ErrorCode.ErrInputAlg, () -> Encrypt.atlasDecryptString(content, "short secret", IV));
		assertCheck(EM_ERROR_CODE.ER_DATA_ERROR, () -> CheckWithoutConfig.atlasBinaryDecrypt(content, "short secret", IV));
		assertWsg(ErrorCode.ErrInputData, () -> CheckWithoutConfig.atlasDecrypt(content, ATLAS_SECRET, "short iv"));
	}

	@Test
	public void versionIsTheBuildsVersion() {
		// Fixes the reported version string to the one built.
		assertEquals("4.0.22", version.getVersion());
	}
}
