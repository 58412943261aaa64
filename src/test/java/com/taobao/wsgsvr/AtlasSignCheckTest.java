/*
 * Tests AtlasSignCheck against the in-memory Tair stub, which shares one store among all managers
 * set to the same config ID. The tair helper seeds a chain of keys: "root_a" lists platforms, "ia"
 * lists app ids, "ia" plus an app id lists versions, and that key plus a version holds the
 * DES-encrypted secret. The checker helper sets namespace, auth secret, type "a" and a backup
 * folder under target; loaded attaches a manager and loads. Each test uses its own config ID and
 * backup folder, so neither the shared stub stores nor the backup files overlap between tests.
 */
package com.taobao.wsgsvr;

import static com.taobao.TestSupport.*;
import static org.junit.Assert.*;

import com.taobao.tair.impl.mc.MultiClusterTairManager;
import com.taobao.wsgsvr.WsgException.ErrorCode;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/* Atlas signs checked with secrets that AtlasSignCheck loads from Tair */
public class AtlasSignCheckTest {
	/**
	 * The namespace is part of both the Tair keys and the backup file name.
	 */
	private static final int NAMESPACE = 3;
	private static final String AUTH_SECRET = "authSecret";
	/**
	 * The tests expect this IV to be used for app id "0000" whatever IV the caller passes.
	 */
	private static final String DAILY_IV = "8ikjsd934hs01331";
	private static final String INPUT = "a=1&b=2";

	/** platform "i", type "a", app ids "000a" and "0000", each with version "001" */
	static MultiClusterTairManager tair(String configID) throws Exception {
		MultiClusterTairManager tair = new MultiClusterTairManager();
		tair.setConfigID(configID);
		tair.init();
		tair.put(NAMESPACE, "root_a", Arrays.asList("i"));
		tair.put(NAMESPACE, "ia", Arrays.asList("000a", "0000"));
		putSecret(tair, "000a", "001", ATLAS_SECRET);
		putSecret(tair, "0000", "001", "dailySecret00001");
		return tair;
	}

	static void putSecret(MultiClusterTairManager tair, String appId, String version, String secret) throws Exception {
		tair.put(NAMESPACE, "ia" + appId, Arrays.asList(version));
		// Secrets are stored DES-encrypted with AUTH_SECRET, the same secret the checker is given.
		tair.put(NAMESPACE, "ia" + appId + version, des(AUTH_SECRET, secret));
	}

	static AtlasSignCheck checker(String backup) {
		AtlasSignCheck check = new AtlasSignCheck();
		check.setTairNameSpace(NAMESPACE);
		check.setAuthSecret(AUTH_SECRET);
		check.setWbSecretType("a");
		check.setLocalBackUpPath(new File("target", backup).getPath());
		return check;
	}

	static AtlasSignCheck loaded(MultiClusterTairManager tair, String backup) throws Exception {
		AtlasSignCheck check = checker(backup);
		check.setTairManager(tair);
		check.initWithException();
		return check;
	}

	static String sign(String appIdAndVersion, String atlasSecret, String iv) throws Exception {
		// A sign starts with platform and type ("ia"), then a four-character app id and a
		// three-character version, as in "ia" + "000a001".
		return atlasSign("ia" + appIdAndVersion, INPUT, APP_SECRET, atlasSecret, iv);
	}

	@Test
	public void signCheckWithSecretsFromTairConfigID() throws Exception {
		// The checker builds its own manager from the config ID; it sees this seeded data only
		// because the stub shares stores by ID.
		tair("atlas-config-id");
		AtlasSignCheck check = checker("atlas-config-id");
		check.setTairConfigID("atlas-config-id");
		check.init();

		assertTrue(check.doSignCheck(INPUT, APP_SECRET, IV, sign("000a001", ATLAS_SECRET, IV)));
		// A changed input makes the check return false instead of throwing.
		assertFalse(check.doSignCheck("a=1&b=3", APP_SECRET, IV, sign("000a001", ATLAS_SECRET, IV)));
		// app id "0000" is signed with the daily IV, whatever iv the caller gives
		assertTrue(check.doSignCheck(INPUT, APP_SECRET, IV, sign("0000001", "dailySecret00001", DAILY_IV)));
	}

	@Test
	public void signCheckErrors() throws Exception {
		AtlasSignCheck check = loaded(tair("atlas-errors"), "atlas-errors");

		// Swapping "ia" for "ib" gives a type other than the configured "a", so the header is
		// rejected.
		String otherType = "ib" + sign("000a001", ATLAS_SECRET, IV).substring(2);
		assertWsg(ErrorCode.ErrASInvalidHeader, () -> check.doSignCheck(INPUT, APP_SECRET, IV, otherType));
		// Version 002 was never stored, so no secret is found.
		assertWsg(ErrorCode.ErrASFailedGetAtlasSecret, () -> check.doSignCheck(INPUT, APP_SECRET, IV, sign("000a002", ATLAS_SECRET, IV)));
		// Extra characters after a valid sign are rejected as an invalid parameter.
		assertWsg(ErrorCode.ErrASInvalidParam, () -> check.doSignCheck(INPUT, APP_SECRET, IV, sign("000a001", ATLAS_SECRET, IV) + "0a"));

		// A checker with neither a manager nor a config ID, or with no manager, cannot load.
		assertWsg(ErrorCode.ErrASInvalidBean, () -> new AtlasSignCheck().initWithException());
		assertWsg(ErrorCode.ErrASInvalidBean, () -> checker("atlas-errors").initWithException());
	}

	@Test
	public void localBackupServesWhenTairHasNoData() throws Exception {
		loaded(tair("atlas-backup"), "atlas-backup");
		File backup = new File("target/atlas-backup/atlas_signcheck_" + NAMESPACE + "_a_backup_1.0.0.bin");
		// The backup must not hold the plain secret.
		assertFalse(new String(Files.readAllBytes(backup.toPath()), "UTF-8").contains(ATLAS_SECRET));

		// A fresh config ID gives an empty store, so loading has to fall back to the backup
		// written above.
		MultiClusterTairManager empty = new MultiClusterTairManager();
		empty.setConfigID("atlas-empty");
		empty.init();
		AtlasSignCheck fromBackup = checker("atlas-backup");
		fromBackup.setTairManager(empty);
		fromBackup.initWithException();
		assertTrue(fromBackup.doSignCheck(INPUT, APP_SECRET, IV, sign("000a001", ATLAS_SECRET, IV)));

		AtlasSignCheck noBackup = checker("atlas-no-backup");
		noBackup.setTairManager(empty);
		// With an empty store and no backup file, loading fails.
		assertWsg(ErrorCode.ErrASFailedReadLocalBackup, () -> noBackup.initWithException());
	}

	@Test
	public void invalidCacheReloadsOneAppIdOrAll() throws Exception {
		MultiClusterTairManager tair = tair("atlas-invalid");
		AtlasSignCheck check = loaded(tair, "atlas-invalid");

		putSecret(tair, "000a", "002", "atlasSecret00002");
		String signV2 = sign("000a002", "atlasSecret00002", IV);
		// A version added after loading stays invisible until invalidCache reloads that app id,
		// which returns true for a known id.
		assertWsg(ErrorCode.ErrASFailedGetAtlasSecret, () -> check.doSignCheck(INPUT, APP_SECRET, IV, signV2));
		assertTrue(check.invalidCache("000a"));
		assertTrue(check.doSignCheck(INPUT, APP_SECRET, IV, signV2));

		putSecret(tair, "000b", "001", "atlasSecret0000b");
		// 000b is not in the seeded app-id list, so invalidCache returns false, yet the next check
		// still finds its secret.
		assertFalse(check.invalidCache("000b"));
		assertTrue(check.doSignCheck(INPUT, APP_SECRET, IV, sign("000b001", "atlasSecret0000b", IV)));

		tair.put(NAMESPACE, "ia000a002", des(AUTH_SECRET, "atlasSecret0002b"));
		// An empty app id reloads every secret, which picks up the overwritten 002 secret.
		assertTrue(check.invalidCache(""));
		assertTrue(check.doSignCheck(INPUT, APP_SECRET, IV, sign("000a002", "atlasSecret0002b", IV)));
		// A three-character app id is rejected.
		assertWsg(ErrorCode.ErrASInvalidParam, () -> check.invalidCache("00a"));
	}

	@Test
	public void refreshesInTheBackgroundOnceTheIntervalHasPassed() throws Exception {
		MultiClusterTairManager tair = tair("atlas-refresh");
		AtlasSignCheck check = loaded(tair, "atlas-refresh");
		putSecret(tair, "000a", "003", "atlasSecret00003");
		String signV3 = sign("000a003", "atlasSecret00003", IV);

		// An interval of 0 makes the next check start a background refresh. The loop retries every
		// 20 ms for up to 10 s, and each failure has to be a missing secret.
		check.setIntervalRefreshTime(0);
		long deadline = System.currentTimeMillis() + 10000;
		boolean refreshed = false;
		while (!refreshed && System.currentTimeMillis() < deadline) {
			try {
				refreshed = check.doSignCheck(INPUT, APP_SECRET, IV, signV3);
			} catch (WsgException e) {
				assertEquals(ErrorCode.ErrASFailedGetAtlasSecret, e.getErrorCode());
				Thread.sleep(20);
			}
		}
		assertTrue(refreshed);
	}

	/** a program that checks a sign once the interval has passed, so that a background refresh runs, and returns */
	public static void main(String[] args) throws Exception {
		AtlasSignCheck check = loaded(tair("atlas-exit"), "atlas-exit");
		check.setIntervalRefreshTime(0);
		check.doSignCheck(INPUT, APP_SECRET, IV, sign("000a001", ATLAS_SECRET, IV));
	}

	@Test
	public void programExitsAfterABackgroundRefresh() throws Exception {
		// This runs main in a new JVM with the same classpath. A JVM exits only after its
		// non-daemon threads end, so a refresh thread that stays alive fails the 30-second wait.
		Process program = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
				"-cp", System.getProperty("java.class.path"), AtlasSignCheckTest.class.getName()).inheritIO().start();
		boolean exited = program.waitFor(30, TimeUnit.SECONDS);
		// This kills a program that has hung so it does not outlive the test; after a normal exit
		// it has no effect.
		program.destroyForcibly();
		assertTrue(exited);
		assertEquals(0, program.exitValue());
	}
}
