/*
 * Wires two sign checks and tries each with a sign made the way a client would make it. The atlas
 * check reads its secrets from a Tair store that is seeded right here. The HMACSHA1 check reads
 * its app secret from a properties file written by ConfHandler.MakeCfg. For each check, the result
 * is printed once for the signed input and once for a changed input that reuses the same sign. The
 * Tair keys grow by concatenation: each key is the previous key plus a value stored under it.
 */
import com.taobao.tair.impl.mc.MultiClusterTairManager;
import com.taobao.wsg.signcheck.CheckWithConfig;
import com.taobao.wsgsvr.AtlasSignCheck;
import com.taobao.wsgutil.ConfHandler;
import com.taobao.wsgutil.HexUtils;
import com.taobao.wsgutil.SignCheckUtil;
import com.taobao.wsgutil.XCryptionUtil;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/* An atlas sign checked against secrets in Tair, and a HMACSHA1 sign checked against a config file. */
public class Example {
	static final int NAMESPACE = 1;
	static final String AUTH_SECRET = "authSecret";
	static final String APP_SECRET = "appSecret1";
	static final String ATLAS_SECRET = "atlasSecret00001";
	static final String IV = "0123456789abcdef";

	public static void main(String[] args) throws Exception {
		// Tair holds platform "i", type "a", app id "000a" and version "001", whose secret is DES text under the auth secret
		MultiClusterTairManager tair = new MultiClusterTairManager();
		tair.setConfigID("example");
		tair.init();
		tair.put(NAMESPACE, "root_a", Collections.singletonList("i"));
		tair.put(NAMESPACE, "ia", Collections.singletonList("000a"));
		tair.put(NAMESPACE, "ia000a", Collections.singletonList("001"));
		// The stored secret is Base64 DES text. desEncrypt builds it with the same "DES"
		// transformation and Base64 form that XCryptionUtil.desDecrypt reverses.
		tair.put(NAMESPACE, "ia000a001", desEncrypt(ATLAS_SECRET, AUTH_SECRET));

		AtlasSignCheck atlasSignCheck = new AtlasSignCheck();
		atlasSignCheck.setTairManager(tair);
		atlasSignCheck.setTairNameSpace(NAMESPACE);
		atlasSignCheck.setAuthSecret(AUTH_SECRET);
		atlasSignCheck.setWbSecretType("a");
		atlasSignCheck.setLocalBackUpPath("target/example-backup");
		atlasSignCheck.init();

		// a client signs: header + hex HmacSHA1 of the atlas AES text of input&appSecret
		String input = "item=42&t=1700000000";
		// Atlas form: the first 16 bytes of the atlas secret and of IV become the AES key and iv.
		// Both constants are exactly 16 characters.
		String encrypted = XCryptionUtil.encrypt(input + "&" + APP_SECRET, ATLAS_SECRET, IV);
		// The sign is the 9-character header plus 40 hex characters of a 20-byte HmacSHA1, 49
		// characters in all.
		String sign = "ia000a001" + HexUtils.byteArrayToHexString(SignCheckUtil.HmacSHA1(
				encrypted.getBytes(StandardCharsets.UTF_8), APP_SECRET.getBytes(StandardCharsets.UTF_8)));
		System.out.println("good atlas sign: " + atlasSignCheck.doSignCheck(input, APP_SECRET, IV, sign));
		System.out.println("tampered atlas sign: " + atlasSignCheck.doSignCheck("item=43&t=1700000000", APP_SECRET, IV, sign));

		String cfgPath = "target/example-config.properties";
		new File(cfgPath).createNewFile();
		ConfHandler.MakeCfg(cfgPath, Collections.singletonMap("app1", APP_SECRET));
		CheckWithConfig checkWithConfig = new CheckWithConfig(cfgPath);
		// Here the sign is bare hex HmacSHA1 of the input under the app secret, with no header.
		// check looks up the secret by the config key "app1".
		String hmac = HexUtils.byteArrayToHexString(SignCheckUtil.HmacSHA1(
				input.getBytes(StandardCharsets.UTF_8), APP_SECRET.getBytes(StandardCharsets.UTF_8)));
		System.out.println("good HMACSHA1 sign: " + checkWithConfig.check("HMACSHA1", input, "app1", hmac));
		System.out.println("tampered HMACSHA1 sign: " + checkWithConfig.check("HMACSHA1", input + "&x=1", "app1", hmac));
	}

	static String desEncrypt(String text, String key) throws Exception {
		Cipher cipher = Cipher.getInstance("DES");
		cipher.init(Cipher.ENCRYPT_MODE,
				SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(key.getBytes(StandardCharsets.UTF_8))));
		return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
	}
}
