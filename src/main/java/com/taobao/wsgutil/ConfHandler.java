/*
 * Loads a properties file whose values are DES-encrypted, Base64-encoded secrets and returns the
 * decrypted value for a property key. One instance is shared process-wide, and lookups synchronize
 * on the class lock. MakeCfg is the writing side: it encrypts plain values with the same key,
 * stores them through the shared instance, saves the file and reads every entry back.
 */
package com.taobao.wsgutil;

import com.taobao.wsgsvr.WsgException;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Date;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public class ConfHandler {
	private String configFilePath;
	private Properties config = null;
	private boolean init = false;
	
	private final static String DES = "DES";
	/**
	 * Its UTF-8 bytes form the DES key for every stored value; DESKeySpec uses the first 8 bytes
	 * and rejects fewer.
	 */
	private final static String key="wsgCfg01";
	
	private static volatile ConfHandler ins = null;
	
	/**
	 * Double-checked locking on a volatile field: only the first call's path is used, whatever
	 * path later calls pass.
	 */
	public static ConfHandler getInstance(String configFilePath) {
		if (ins == null) {
			synchronized (ConfHandler.class) {
				if (ins == null) {
					ins = new ConfHandler(configFilePath);
				}
			}
		}
		return ins;
	}
	
	/**
	 * A missing or unreadable file is only printed, and config stays an empty Properties, so
	 * lookups then fail with ErrNoSuchKey.
	 */
	private ConfHandler(String configFilePath) {
		this.configFilePath = configFilePath;
		try {
			config = new Properties();
			FileInputStream in = new FileInputStream(this.configFilePath);
			config.load(in);
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	private static String encrypt(String data) 
			throws WsgException
	{
		byte[] bt = null;
		String strs = null;
		try {
			bt = encrypt(data.getBytes("UTF-8"),key.getBytes("UTF-8"));
			strs = Base64.encodeBase64( bt);
		} catch (Exception e) {
			throw (new WsgException(e,
					WsgException.ErrorCode.ErrInputData));
		}
		return strs;
	}
	
	/**
	 * Any Base64 or DES failure yields null, so getSecret can return null for a present but
	 * undecryptable entry.
	 */
	private static String decrypt(String data) 
				throws WsgException {
		if(data == null) {
			return null;
		}
		byte[] bt = null;
		try {
			byte[] buf =  Base64.decode(data);
			bt = decrypt(buf,key.getBytes("UTF-8"));
		} catch (Exception e) {
			return null;
		}
		return new String(bt, StandardCharsets.UTF_8);
	}
	
	private static byte[] encrypt(byte[] data, byte[] key)
			throws WsgException
	{
		SecureRandom sr;
		try {
			sr = new SecureRandom();
			DESKeySpec dks = new DESKeySpec(key);
			SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(DES);
			SecretKey securekey = keyFactory.generateSecret(dks);
			// The bare "DES" transformation takes its mode and padding from provider defaults, and
			// decrypt relies on the same defaults.
			Cipher cipher = Cipher.getInstance(DES);
			cipher.init(Cipher.ENCRYPT_MODE, securekey, sr);  
			return cipher.doFinal(data);	
		} 
		catch (Exception e) {
			throw (new WsgException(
					WsgException.ErrorCode.ErrInputData));
		}
    }
	
	private static byte[] decrypt(byte[] data, byte[] key)
			throws WsgException
	{
		SecureRandom sr;
		try {
			sr = new SecureRandom();
			DESKeySpec dks = new DESKeySpec(key);
			SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(DES);
			SecretKey securekey = keyFactory.generateSecret(dks);
			Cipher cipher = Cipher.getInstance(DES);
			cipher.init(Cipher.DECRYPT_MODE, securekey, sr);
			return cipher.doFinal(data);
		} 
		catch (Exception e) {
			throw (new WsgException(
					WsgException.ErrorCode.ErrInputData));
		}
	}
	
	private Properties getProperties() {
		try {
			if (!init && config == null) {
				config = new Properties();
				FileInputStream in = new FileInputStream(configFilePath);
				config.load(in);
				in.close();
				init = true;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return config;
	}
	
	/**
	 * Reads config directly and re-enters the class lock that getSecretWithVersion already holds.
	 */
	public boolean hasKey(String key) { //是否存在以key开头的配置项
		synchronized (ConfHandler.class) {
			Set<Object> keys = config.keySet();
			for (Object object : keys) {
				if(object.toString().startsWith(key, 0)) {
					return true;
				}
			}
			return false;
		}
	}
	
	public String getSecretWithVersion(String key) 
			throws WsgException {
		// The first 5 characters are a prefix check: no key with that prefix gives ErrNoSuchKey,
		// while a matching prefix without this exact key gives ErrKeyVersion, e.g. "app01v2" when
		// only "app01v1" is stored.
		if(key == null || key.length() < 5)
			throw(new WsgException(
					WsgException.ErrorCode.ErrInputData));
		synchronized (ConfHandler.class) {
			Properties pp = getProperties();
			if(pp == null) 
				throw(new WsgException(
						WsgException.ErrorCode.ErrNoCfgLoaded));
			
			if(!hasKey(key.substring(0, 5))) 
				throw(new WsgException(
						WsgException.ErrorCode.ErrNoSuchKey));
			
			String enckey = pp.getProperty(key);
			if(enckey == null)
				throw(new WsgException(
						WsgException.ErrorCode.ErrKeyVersion));

			return decrypt(enckey);
		}
	}
	
	public String getSecret(String key) 
			throws WsgException {
		if(key == null || key.length() <= 0)
			throw(new WsgException(
					WsgException.ErrorCode.ErrInputData));
		synchronized (ConfHandler.class) {
			Properties pp = getProperties();
			if(pp == null)
				throw(new WsgException(
						WsgException.ErrorCode.ErrNoCfgLoaded));
			
			String enckey = pp.getProperty(key);
			if(enckey == null)
				throw(new WsgException(
						WsgException.ErrorCode.ErrNoSuchKey));

			return decrypt(enckey);
		}
	}
	
	/**
	 * Writes every entry back under a timestamp comment; failures are only printed.
	 */
	public void saveConfig(){
		try {
			FileOutputStream out = new FileOutputStream(configFilePath);
			Date d = new Date();
			config.store(out,"change" + d.toString());
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public static void MakeCfg(String path,Map<String, String> map)
			throws WsgException
	{
		ConfHandler confhd = ConfHandler.getInstance(path);
		Properties pro = confhd.getProperties();
		for(Map.Entry<String, String> entry : map.entrySet()) {
			pro.put(entry.getKey(),encrypt(entry.getValue()));
		}
		confhd.saveConfig();
		// Each entry is decrypted again through getSecret and printed as key:value to standard
		// output.
		Set<Object> keys = confhd.getProperties().keySet();
		for(Object key : keys) {
			System.out.println(key + ":" + confhd.getSecret(key.toString()));
		}
	}
}
