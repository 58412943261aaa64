/*
 * Exercises each config-backed entry point against secrets written by TestSupport.config and
 * compares the results with client-side values from TestSupport. The wsgsvr classes report
 * failures as WsgException codes. CheckWithConfig reports them as CheckException codes or as the
 * strings "true", "false" and "invalid check type". The tests pair both forms on the same input.
 * Each decrypting path is also fed malformed input to fix which error each stage gives.
 */
package com.taobao.wsg.signcheck;

import static com.taobao.TestSupport.*;
import static org.junit.Assert.*;

import com.taobao.wsg.signcheck.CheckException.EM_ERROR_CODE;
import com.taobao.wsgsvr.EncryptWithCfg;
import com.taobao.wsgsvr.NoCaptchaWithCfg;
import com.taobao.wsgsvr.SignCheckWithCfg;
import com.taobao.wsgsvr.SignCheckWithCfg.SIGN_ALG;
import com.taobao.wsgsvr.UATraceWithCfg;
import com.taobao.wsgsvr.WsgException.ErrorCode;
import com.taobao.wsgutil.ConfHandler;
import com.taobao.wsgutil.SignCheckUtil;

import org.junit.BeforeClass;
import org.junit.Test;

/* The checks and ciphers that take their secrets from the shared config file */
public class WithConfigTest {
	private static final String INPUT = "a=1&b=2";
	private static final String PLAIN = "plain text, 明文";

	/**
	 * Set once in makeConfig; every test reuses this path and the single CheckWithConfig.
	 */
	private static String cfg;
	private static CheckWithConfig checkWithConfig;

	@BeforeClass
	public static void makeConfig() throws Exception {
		cfg = config();
		checkWithConfig = new CheckWithConfig(cfg);
	}

	/** Base64 of zlib of a JSON whose "secdata" holds the key name and the AES text */
	static String uaTrace(String json) {
		return base64(zlib(utf8(json)));
	}

	@Test
	public void configFile() throws Exception {
		ConfHandler handler = ConfHandler.getInstance(cfg);
		assertEquals(APP_SECRET, handler.getSecret("app1"));
		// The header minus its first character names both the key and its version.
		assertEquals(ATLAS_SECRET, handler.getSecretWithVersion(ATLAS_HEADER.substring(1)));
		// True, though only "cookieapp001" was written.
		assertTrue(handler.hasKey("cookieapp"));
		assertFalse(handler.hasKey("nokey"));

		assertWsg(ErrorCode.ErrNoSuchKey, () -> handler.getSecret("nokey"));
		// An unknown name gives ErrNoSuchKey, while a known name with a version that was never
		// written gives ErrKeyVersion.
		assertWsg(ErrorCode.ErrNoSuchKey, () -> handler.getSecretWithVersion("b000a001"));
		assertWsg(ErrorCode.ErrKeyVersion, () -> handler.getSecretWithVersion("a000a002"));
	}

	@Test
	public void signCheckWithConfig() throws Exception {
		SignCheckWithCfg signCheck = new SignCheckWithCfg(cfg);
		// MD5 signs the secret, '&' and the input; HMACSHA1 uses the secret as its key instead.
		String md5 = hex(md5(APP_SECRET + "&" + INPUT));
		String hmac = hmacSha1Hex(APP_SECRET, INPUT);

		assertTrue(signCheck.doSignCheck(SIGN_ALG.MD5, INPUT, "app1", md5));
		assertTrue(signCheck.doSignCheck(SIGN_ALG.HMACSHA1, INPUT, "app1", hmac));
		// SIMHMACSHA1 puts the flag character '0' before both the signed input and the sign.
		assertTrue(signCheck.doSignCheck(SIGN_ALG.SIMHMACSHA1, INPUT, "app1", "0" + hmacSha1Hex(APP_SECRET, "0" + INPUT)));
		assertEquals("true", checkWithConfig.check("MD5", INPUT, "app1", md5));
		assertEquals("true", checkWithConfig.check("HMACSHA1", INPUT, "app1", hmac));
		assertEquals("false", checkWithConfig.check("HMACSHA1", "a=1&b=3", "app1", hmac));
		// An unsupported algorithm name is reported as text, not thrown.
		assertEquals("invalid check type", checkWithConfig.check("SHA256", INPUT, "app1", hmac));
	}

	@Test
	public void atlasSignCheckWithConfig() throws Exception {
		String normal = atlasSign(ATLAS_HEADER, INPUT, APP_SECRET, ATLAS_SECRET, IV);
		String fast = fastAtlasSign(ATLAS_HEADER, INPUT, APP_SECRET, ATLAS_SECRET, IV);
		ConfHandler handler = ConfHandler.getInstance(cfg);

		assertTrue(new SignCheckWithCfg(cfg).atlasSignCheck(INPUT, "app1", normal));
		assertEquals("true", checkWithConfig.checkAtlasSign(INPUT, "app1", normal));
		assertTrue(SignCheckUtil.checkAtlasSignWithConfig(INPUT, "app1", normal, handler));
		// checkAtlasSignWithConfig accepts both the 49-character sign and the 50-character fast
		// sign.
		assertTrue(SignCheckUtil.checkAtlasSignWithConfig(INPUT, "app1", fast, handler));
		assertFalse(new SignCheckWithCfg(cfg).atlasSignCheck("a=1&b=3", "app1", normal));
		assertEquals("false", checkWithConfig.checkAtlasSign("a=1&b=3", "app1", normal));
		assertFalse(SignCheckUtil.checkAtlasSignWithConfig("a=1&b=3", "app1", fast, handler));
	}

	@Test
	public void atlasDecryptWithConfig() throws Exception {
		String content = ATLAS_HEADER + aes(ATLAS_SECRET, IV, PLAIN);
		EncryptWithCfg encrypt = new EncryptWithCfg(cfg);

		assertEquals(PLAIN, encrypt.atlasDecryptString(content));
		assertArrayEquals(utf8(PLAIN), encrypt.atlasDecryptBytes(content));
		assertEquals(PLAIN, checkWithConfig.atlasDecrypt(content));
		assertArrayEquals(utf8(PLAIN), checkWithConfig.atlasBinaryDecrypt(content));

		// "ia000a" is shorter than the 9-character header: EncryptWithCfg throws ErrInputData, and
		// CheckWithConfig throws ER_DATA_ERROR.
		assertWsg(ErrorCode.ErrInputData, () -> encrypt.atlasDecryptString("ia000a"));
		assertCheck(EM_ERROR_CODE.ER_DATA_ERROR, () -> checkWithConfig.atlasBinaryDecrypt("ia000a"));
	}

	@Test
	public void encryptAndDecryptWithConfigKey() throws Exception {
		byte[] plain = utf8(PLAIN);
		String cipherText = checkWithConfig.encrypt(PLAIN, "app1");

		// Through the config, the cipher equals appAes with the raw secret, so the lookup leaves
		// the key derivation unchanged.
		assertEquals(appAes(APP_SECRET, PLAIN), cipherText);
		assertEquals(PLAIN, checkWithConfig.decrypt(cipherText, "app1"));
		assertArrayEquals(plain, checkWithConfig.decrypt(checkWithConfig.encrypt(plain, "app1"), "app1"));
		assertArrayEquals(plain, checkWithConfig.decryptNoB64(checkWithConfig.encryptNoB64(plain, "app1"), "app1"));

		String rc4Text = checkWithConfig.encryptRC4(PLAIN, "app1");
		// RC4 under config key "app1" matches RC4 with that key's secret given directly.
		assertEquals(CheckWithoutConfig.encryptRC4(PLAIN, APP_SECRET), rc4Text);
		assertEquals(PLAIN, checkWithConfig.decryptRC4(rc4Text, "app1"));
		assertArrayEquals(plain, checkWithConfig.decryptRC4(checkWithConfig.encryptRC4(plain, "app1"), "app1"));
		assertArrayEquals(plain, checkWithConfig.decryptRC4NoB64(checkWithConfig.encryptRC4NoB64(plain, "app1"), "app1"));

		assertWsg(ErrorCode.ErrNoSuchKey, () -> checkWithConfig.encrypt(PLAIN, "nokey"));
		assertWsg(ErrorCode.ErrNoSuchKey, () -> checkWithConfig.decryptRC4(rc4Text, "nokey"));
	}

	@Test
	public void safeCookieWithConfig() throws Exception {
		String cookie = safeCookie("AE001", COOKIE_SECRET, "user=42");
		SignCheckWithCfg signCheck = new SignCheckWithCfg(cfg);

		assertEquals("user=42", signCheck.checkSafeCookie(cookie, "cookieapp"));
		// Both "AE001" and "IE001" headers are accepted, while an "XE001" header on the same
		// cipher text is rejected below.
		assertEquals("user=43", checkWithConfig.checkSafeCookie(safeCookie("IE001", COOKIE_SECRET, "user=43"), "cookieapp"));

		String otherHeader = "XE001" + cookie.substring(5);
		assertWsg(ErrorCode.ErrInputData, () -> signCheck.checkSafeCookie(otherHeader, "cookieapp"));
		assertCheck(EM_ERROR_CODE.ER_DATA_ERROR, () -> checkWithConfig.checkSafeCookie(otherHeader, "cookieapp"));
		assertWsg(ErrorCode.ErrNoSuchKey, () -> signCheck.checkSafeCookie(cookie, "nokey"));
		assertCheck(EM_ERROR_CODE.ER_KEY_NOT_EXIST, () -> checkWithConfig.checkSafeCookie(cookie, "nokey"));
	}

	@Test
	public void noCaptchaDecrypt() throws Exception {
		// 1 character, the key name's length in two hex digits, the key name and its version, the AES text
		String content = "n05ncapp001" + appAes(NO_CAPTCHA_SECRET, PLAIN);
		NoCaptchaWithCfg noCaptcha = new NoCaptchaWithCfg(cfg);

		assertEquals(PLAIN, noCaptcha.noCaptchaDecrypt(content));
		assertEquals(PLAIN, checkWithConfig.noCaptchaDecrypt(content));
		// A cipher under another secret fails here as ErrInputData, not ErrDataDecrypt.
		assertWsg(ErrorCode.ErrInputData, () -> noCaptcha.noCaptchaDecrypt("n05ncapp001" + appAes("otherSecret", PLAIN)));

		// A length field that is not two hex digits, such as "0x" or "g5", gives null rather than
		// an exception.
		assertNull(noCaptcha.noCaptchaDecrypt("n0xncapp001"));
		assertNull(checkWithConfig.noCaptchaDecrypt("ng5ncapp001"));
		assertWsg(ErrorCode.ErrInputData, () -> noCaptcha.noCaptchaDecrypt("n05nc"));
		// A length of 9 runs past the 8 characters left after "n09", and "n05nc" ends inside the
		// key name; both give ErrInputData.
		assertWsg(ErrorCode.ErrInputData, () -> noCaptcha.noCaptchaDecrypt("n09ncapp001"));
	}

	@Test
	public void uaTraceDecrypt() throws Exception {
		// 1 character, the key name's length in two hex digits, the key name, a 3-character version, the AES text
		String json = "{\"secdata\":\"u05uaapp001" + appAes(UA_SECRET, PLAIN) + "\"}";
		String trace = uaTrace(json);
		UATraceWithCfg uaTrace = new UATraceWithCfg(cfg);

		// uaGetSecData returns the whole decompressed JSON, not just the secdata value.
		assertEquals(json, uaTrace.uaGetSecData(trace));
		assertEquals(PLAIN, uaTrace.uaTraceDecrypt(trace));
		assertEquals(PLAIN, checkWithConfig.uaTraceDecrypt(trace));
		// A wrong secret fails as ErrUAFailedDecrypt, a different code from the one the no-captcha
		// path gives.
		assertWsg(ErrorCode.ErrUAFailedDecrypt, () -> uaTrace.uaTraceDecrypt(uaTrace("{\"secdata\":\"u05uaapp001" + appAes("otherSecret", PLAIN) + "\"}")));
	}

	@Test
	public void uaTraceRejectsBadEncodings() throws Exception {
		UATraceWithCfg uaTrace = new UATraceWithCfg(cfg);
		// Each input fails at a different stage, in order: Base64, zlib, a cut-short zlib stream,
		// JSON parsing, then a JSON with no secdata.
		assertWsg(ErrorCode.ErrUAFailedDebase64, () -> uaTrace.uaTraceDecrypt("not base64!"));
		assertWsg(ErrorCode.ErrUAFailedDecompress, () -> uaTrace.uaTraceDecrypt(base64(utf8("not zlib"))));
		// 8 Base64 characters decode to 6 bytes, a zlib stream cut short.
		assertWsg(ErrorCode.ErrUAFailedDecompress, () -> uaTrace.uaGetSecData(uaTrace("{}").substring(0, 8)));
		assertWsg(ErrorCode.ErrUAFailedAnalysisJson, () -> uaTrace.uaTraceDecrypt(uaTrace("not json")));
		assertWsg(ErrorCode.ErrInputData, () -> uaTrace.uaTraceDecrypt(uaTrace("{\"ins\":\"true\"}")));
		// CheckWithConfig gives null where UATraceWithCfg throws.
		assertNull(checkWithConfig.uaTraceDecrypt(base64(utf8("not zlib"))));
	}
}
