/*
 * Verifies signatures by finding a secret for a platform, app id and version and passing it, with
 * the caller's inputs, to CheckWithoutConfig.checkAtlasSign. Secrets are loaded from Tair as a
 * tree of keys: a root list of platforms, then each platform's app ids, then each app's hex
 * version list, then one encrypted secret per version. A successful network load replaces or
 * merges into the shared mAtlasSecretMap under a write lock and is saved to an encrypted local
 * backup file. That file is read back only when the network load fails, the cache is empty and no
 * single app id is targeted. doSignCheck triggers a rate-limited refresh on one daemon thread,
 * while init, initWithException and invalidCache refresh on the caller's thread.
 */
package com.taobao.wsgsvr;

import com.taobao.tair.DataEntry;
import com.taobao.tair.Result;
import com.taobao.tair.ResultCode;
import com.taobao.tair.TairManager;
import com.taobao.tair.impl.mc.MultiClusterTairManager;
import com.taobao.wsg.signcheck.CheckException;
import com.taobao.wsg.signcheck.CheckWithoutConfig;
import com.taobao.wsgfstjson.JSONObject;
import com.taobao.wsgutil.XCryptionUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AtlasSignCheck {
	private static final Logger logger = LoggerFactory.getLogger("atlassSignCheckLogger");

	private static final String USER_HOME 						= System.getProperty("user.home");
	/**
	 * Default backup directory; getLocalBackupFilePath falls back to it when mLocalBackUpPath is
	 * null or empty.
	 */
	private static final String DEFAULT_LOCAL_BACKUP 			= USER_HOME + File.separator+ ".signcheck";
	
	/**
	 * Written into every backup and compared on read, so a backup with a different version field
	 * is ignored; it is also part of the file name.
	 */
	private static final String LOCAL_BACKUP_VERSION 		 	= "1.0.0";
	private static final String JSON_KEY_VERSION 		 		= "version";
	private static final String JSON_KEY_SECRET_MAP	 		 	= "secretmap";
	
	/**
	 * Replaces the caller's iv in doSignCheck when the sign has "0000" at indexes 2 to 5.
	 */
	private static final String ATLAS_SIGN_DAILY_IV				= "8ikjsd934hs01331"; 
	
	/**
	 * Cache keyed platform, then app id, then SecretList; read under mSecretMapLock's read lock
	 * and replaced or merged only under its write lock in initImpl.
	 */
	private HashMap<String, HashMap<String, SecretList> > mAtlasSecretMap = new HashMap<>();
	private ReadWriteLock mSecretMapLock = new ReentrantReadWriteLock(false);
	/**
	 * Epoch milliseconds of the last claimed refresh; starting at 0 lets the first unforced check
	 * pass any ordinary interval.
	 */
	private AtomicLong mLastInitTime = new AtomicLong(0);
	/**
	 * True while a background refresh is queued or running, so only one is submitted at a time;
	 * the task clears it, or the submit failure path does.
	 */
	private AtomicBoolean mIsDoingBackgroundInit;
	private ExecutorService	mBackgroundExecutor;
	
	private TairManager				mTairManager	        = null;
	private int					mTairNameSpace			= -1;
	private String				mAuthSecret	            = null;
	private String				mWBSecretType			= null;
	/**
	 * One hour in milliseconds: 1 * 60 * 60 * 1000 = 3,600,000.
	 */
	private long 				mIntervalRefreshTime	= 1 * 60 * 60 * 1000;
	private String              mTairConfigID			= null;
	private Boolean             mTairDynamicConfig		= false;
	
	private String				mLocalBackUpPath		= DEFAULT_LOCAL_BACKUP;
	
	/**
	 * Lets backup reads run together but keeps them apart from the write-and-rename sequence in
	 * saveAtlasSecretMapJsonToBackup within this instance.
	 */
	private ReadWriteLock mBackupFileLock 				= new ReentrantReadWriteLock(false);
	
	public int getTairNameSpace() {
		return mTairNameSpace;
	}

	/**
	 * 设置Tair对象中的name space
     *
	 * @param namespace Tair mdb中的数据所在的名字空间
	 */
	public void setTairNameSpace(int namespace) {
		// A value below zero makes initImpl reject the configuration with ErrASInvalidBean.
		this.mTairNameSpace = namespace;
	}
	 
	/**
	 * 获取Tair对象
 	 *
	 */
	public TairManager getTairManager() {
		return mTairManager;
	}

	/**
	 * 设置Tair对象
	 *
	 * @param aTairManager 已经先实例化好的Tair对象
	 */
	public void setTairManager(TairManager aTairManager) {
		// When this stays null, initImpl builds a MultiClusterTairManager from mTairConfigID on
		// each refresh and does not store it here.
		this.mTairManager = aTairManager;
	}

	public String getAuthSecret() {
		return mAuthSecret;
	}

	/**
	 * 用于解开Secret算法的密码。
	 * 
	 * @param authSecret Secret算法密码
	 */
	public void setAuthSecret(String authSecret) {
		// Must be non-empty for initImpl to proceed; it is the key for decrypting Tair secrets and
		// for encrypting and decrypting the backup file.
		this.mAuthSecret = authSecret;
	}

	public String getWbSecretType() {
		return mWBSecretType;
	}
	/**
	 * 设置服务ID的前缀，为单个字符
	 * 
	 * @param type 服务ID前缀
	 */
	public void setWbSecretType(String type) {
		// initImpl and doSignCheck require its length to equal AtlasSignHeader.TYPE_LENGTH; it is
		// concatenated into every Tair key and into the backup file name.
		this.mWBSecretType = type;
	}

	public long getIntervalRefreshTime() {
		return mIntervalRefreshTime;
	}

	/**
	 * 设置定期刷新开关时间，内部从Tair拿数据会定期刷新以更新内部数据，默认为3600,000毫秒，即1小时
	 * 
	 * @param interval 时间设置
	 */
	public void setIntervalRefreshTime(long interval) {
		// Only throttles unforced refreshes from doSignCheck; init, initWithException and
		// invalidCache force a refresh and ignore it.
		this.mIntervalRefreshTime = interval;
	}
	
	public String getTairConfigID() {
		return mTairConfigID;
	}

	/**
	 * 设置Tair对象的配置ID，未设置Tair对象时需要配置此ID用于创建多集群Tair对象
	 * 
	 * @param tairConfigID 指向Tair配置的ID
	 */
	public void setTairConfigID(String tairConfigID) {
		// Consulted only when no TairManager has been set.
		this.mTairConfigID = tairConfigID;
	}
	
	public Boolean getTairDynamicConfig() {
		return mTairDynamicConfig;
	}
	
	/**
	 * 动态创建Tair的配置时设置
	 * 
	 * @param tairDynamicConfig 是否支持动态配置
	 */
	public void setTairDynamicConfig(Boolean tairDynamicConfig) {
		this.mTairDynamicConfig = tairDynamicConfig;
	}
	
	public String getLocalBackUpPath() {
		return mLocalBackUpPath;
	}
	
	/**
	 * 设置本地文件备份路径，默认为${user.home}/.signcheck/
	 * 该路径下存放缓存文件，加密后用作MDB查询不可用时的本地备份
	 * 
	 * @param localBackUpPath 指向备份文件的路径
	 */
	public void setLocalBackUpPath(String localBackUpPath) {
		// A null or empty path falls back to DEFAULT_LOCAL_BACKUP when the file name is built.
		this.mLocalBackUpPath = localBackUpPath;
	}

	public AtlasSignCheck() {
		mIsDoingBackgroundInit = new AtomicBoolean(false);
		// A single daemon thread runs background refreshes one after another and does not keep the
		// JVM alive.
		mBackgroundExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {
			public Thread newThread(Runnable runnable) {
				Thread thread = new Thread(runnable);
				thread.setDaemon(true);
				return thread;
			}
		});
	}
	
	/**
	 * Outcome of one Tair lookup: ErrorCode is ErrNone on success, and only the field for the
	 * requested kind, list or string, is filled.
	 */
	private static class MDBResult {
		public WsgException.ErrorCode ErrorCode = WsgException.ErrorCode.ErrNone;
		public List<String> 		  ListResult = new ArrayList<>();
		public String 				  StringResult = "";
	}
	
	/**
	 * Reads one key and maps each failure to its own code: missing data, failed query, null value,
	 * and wrong type. With isStringList every element must be a String; otherwise the value must
	 * be a String that desDecrypt turns into non-empty text using authSecret.
	 */
	private MDBResult getDataFromMDB(TairManager tairManager,
			int tairNameSpace, String key,
			String authSecret, boolean isStringList) {
		MDBResult returnResult = new MDBResult();
		
		if (key == null || key.length() == 0) {
			//should never go here if the logic is right
			returnResult.ErrorCode = WsgException.ErrorCode.ErrASUnknown;
		} else {
			Result<DataEntry> rs = tairManager.get(tairNameSpace, key);
			// Missing data is checked before the generic failure so callers can tell it apart;
			// initSecretList tolerates it for a targeted app id.
			if (ResultCode.DATANOTEXSITS == rs.getRc()) {
				returnResult.ErrorCode = WsgException.ErrorCode.ErrASTairDataNotExists;
			} else if (ResultCode.SUCCESS != rs.getRc()) {
				logger.error("[getDataFromMDB][ErrASFailedQueryTair] rs.getRc()="+rs.getRc());
				returnResult.ErrorCode = WsgException.ErrorCode.ErrASFailedQueryTair;
			} else if (rs.getValue() == null
					|| rs.getValue().getValue() == null) {
				if (rs.getValue() == null)
					logger.error("[getDataFromMDB][ErrASInvalidTairData] rs.getValue() == null");
				else
					logger.error("[getDataFromMDB][ErrASInvalidTairData] rs.getValue().getValue() == null");
				returnResult.ErrorCode = WsgException.ErrorCode.ErrASInvalidTairData;
			} else {
				Object tairResult = rs.getValue().getValue();

				// should get platform list from tair 
				if (isStringList) {
					if (!(tairResult instanceof List<?>)){
						logger.error("[getDataFromMDB][ErrASInvalidTairData] tairResult isn't List");
						returnResult.ErrorCode = WsgException.ErrorCode.ErrASInvalidTairData;
					} else {
						List<?> listFromTair = (List<?>) tairResult;
						ArrayList<String> tempArrayList = new ArrayList<>();
						// One non-String element fails the whole list, and the partly built list
						// is dropped.
						for (Object object : listFromTair) {
							if (!(object instanceof String)) {
								logger.error("[getDataFromMDB][ErrASInvalidTairData] object in list isn't String");
								returnResult.ErrorCode = WsgException.ErrorCode.ErrASInvalidTairData;
								break;
							}
							
							tempArrayList.add((String)object);
						}
						
						// Needed because the break only leaves the loop and would otherwise fall
						// through to storing the list.
						if (returnResult.ErrorCode != WsgException.ErrorCode.ErrNone) return returnResult;
						
						returnResult.ListResult = tempArrayList;
					}
				} else {
					if (!(tairResult instanceof String)) {
						logger.error("[getDataFromMDB][ErrASInvalidTairData] tairResult isn't String");
						returnResult.ErrorCode = WsgException.ErrorCode.ErrASInvalidTairData;
					} else {
					// should be a secret encrypted data
					// try to decrypt with the auth_secret from tair
						String decryptedTairResult = null;
						try {
							decryptedTairResult = XCryptionUtil.desDecrypt((String) tairResult, authSecret);
						} catch (Exception e) {
							decryptedTairResult = null;
						}
	
						if (decryptedTairResult == null || decryptedTairResult.length() == 0) {
							returnResult.ErrorCode = WsgException.ErrorCode.ErrASFailedDecryptTairData;
						} else {
							returnResult.StringResult = decryptedTairResult;
						}
					}
				}
			}
		}
		
		return returnResult;
	}
	
	/**
	 * Walks the key tree: root_<type> gives platforms, <platform><type> gives app ids,
	 * <platform><type><appId> gives hex versions, and appending a version gives that encrypted
	 * secret. For example platform "p", type "x", app "000a" and version "1f" reads key
	 * "px000a1f". Most errors return at once and leave secretMap partly filled; initImpl does not
	 * merge on error.
	 */
	private WsgException.ErrorCode initSecretList(String wbType,
			HashMap<String, HashMap<String, SecretList> > secretMap,
			TairManager tairManager,
			int tairNameSpace,
			String authSecret,
			String targetAppId) {
		
		WsgException.ErrorCode error = WsgException.ErrorCode.ErrNone;

		logger.info("[initSecretList] tairManager  = " + tairManager);
		logger.info("[initSecretList] tairNameSpace= " + tairNameSpace);
		logger.info("[initSecretList] wbType       = " + wbType);
		// The secret itself is never logged, only whether it is null.
		logger.info("[initSecretList] authSecret   = " + (authSecret == null ? "null" : "******"));
		logger.info("[initSecretList] targetAppId  = " + targetAppId);
		
		// should get platform list from tair 
		MDBResult resultPlatfom = getDataFromMDB(tairManager, tairNameSpace, 
				"root_"+wbType, authSecret, true);
		if ((error = resultPlatfom.ErrorCode) != WsgException.ErrorCode.ErrNone) {
			logger.error("[initSecretList] failed in geting the platform list");
			return error;
		}
		
		List<String> platformList = resultPlatfom.ListResult;
		
		// iterate platforms to get all its appids
		for (String platform : platformList) {
			
			HashMap<String, SecretList> platformSecretMap = new HashMap<>();
			
			List<String> appIdList = new ArrayList<>() ;
			// With a target id the per-platform app id list is skipped and each platform is probed
			// for that id alone.
			if (targetAppId != null && targetAppId.length() > 0) {
				appIdList.add(targetAppId);
			} else {
				MDBResult resultAppId = getDataFromMDB(tairManager, tairNameSpace, 
					platform+wbType, authSecret, true);
				if ((error = resultAppId.ErrorCode) != WsgException.ErrorCode.ErrNone) {
					logger.error("[initSecretList] failed in geting the appid list with plarform="+platform+wbType);
					return error;
				}
				appIdList = resultAppId.ListResult;
			}
			
			for (String appId : appIdList) {
				SecretList secretEntryList = new SecretList();
				
				// iterate appIds to get all its version list
				MDBResult resultVersion = getDataFromMDB(tairManager, tairNameSpace, 
						platform+wbType+appId, authSecret, true);
				if ((error = resultVersion.ErrorCode) != WsgException.ErrorCode.ErrNone) {
					// For a targeted id, a platform with no version list for it is skipped, not
					// failed; break leaves the one-element app loop, so that platform adds
					// nothing.
					if (targetAppId != null && targetAppId.length() > 0 &&
						error == WsgException.ErrorCode.ErrASTairDataNotExists) {
						error = WsgException.ErrorCode.ErrNone;
						break;
					} else {
						logger.error("[initSecretList] failed in geting the version list with appId="+platform+wbType+appId);
						return error;
					}
				}
				List<String> versionList = resultVersion.ListResult;
				
				// iterate versions to get the secret
				for(String version : versionList) {

					int nVersion = -1;
					try {
						// Versions are hex strings: "1f" parses to 31, and a value such as "zz"
						// fails the whole load with ErrASInvalidTairData.
						nVersion = Integer.parseInt(version, 16);
					} catch (NumberFormatException e) {
						logger.error("[initSecretList][ErrASInvalidTairData] version = "+
								platform+wbType+appId+version);
						error = WsgException.ErrorCode.ErrASInvalidTairData;
						return error;
					}
					
					// get secret with its version
					MDBResult result = getDataFromMDB(tairManager, tairNameSpace, 
							platform+wbType+appId+version, authSecret, false);
					if ((error = result.ErrorCode) != WsgException.ErrorCode.ErrNone) {
						logger.error("[initSecretList] failed in geting secret with version="+
								platform+wbType+appId+version);
						return error;
					}
					
					// if we get here, we are all good
					if (result.StringResult != null && result.StringResult.length() > 0) {
						SecretEntry entry = new SecretEntry();
						entry.Version = nVersion;
						entry.VersionString = version;
						entry.Secrect = result.StringResult;
						secretEntryList.EntryList.add(entry);
					}
				}
				
				// Apps without entries are left out; init is called only after the list is
				// complete.
				if (secretEntryList.EntryList.size() > 0) {
					secretEntryList.init();
					platformSecretMap.put(appId, secretEntryList);
				}
			}
			
			// Platforms with no apps are left out, so a target id found nowhere yields an empty
			// map with ErrNone.
			if (platformSecretMap.size() > 0)
				secretMap.put(platform, platformSecretMap);

		}
		
		return error;
	}
	
	private String getLocalBackupFilePath(String wbType, int tairNameSpace) {
		// For namespace 5 and type "x" this gives atlas_signcheck_5_x_backup_1.0.0.bin inside the
		// backup directory.
		String localFileName = "atlas_signcheck_" + tairNameSpace + "_" + 
							   wbType + "_backup_" + LOCAL_BACKUP_VERSION +
                               ".bin";
		String localBackUpPath = mLocalBackUpPath;
		    
		logger.info("[getLocalBackupFilePath] mLocalBackUpPath="+mLocalBackUpPath);
		if (localBackUpPath == null || localBackUpPath.length() == 0) {
			localBackUpPath = DEFAULT_LOCAL_BACKUP;
		}
		
		return (localBackUpPath + File.separator + localFileName);
	}
	
	/**
	 * Rebuilds secretMap from the backup file and returns ErrNone only when the decrypted JSON has
	 * the matching version and fills at least one platform; every other outcome, exceptions
	 * included, returns ErrASFailedReadLocalBackup.
	 */
	private WsgException.ErrorCode initSecretListLocal(String wbType,
			HashMap<String, HashMap<String, SecretList> >secretMap,
			int tairNameSpace,
			String authSecret) {
		WsgException.ErrorCode error = WsgException.ErrorCode.ErrASFailedReadLocalBackup;
		BufferedReader reader = null;
		
		logger.info("[initSecretListLocal] wbType        = " + wbType);
		logger.info("[initSecretListLocal] tairNameSpace = " + tairNameSpace);
		
		// Cleared first so partial results from a failed network load are not mixed with backup
		// data.
		secretMap.clear();
		mBackupFileLock.readLock().lock();
		try {
			String localBackUpFileString = getLocalBackupFilePath(wbType, tairNameSpace);
			File localBackUpFile = new File(localBackUpFileString);
			File localBackUpFile_BAK = new File(localBackUpFileString + ".bak");
			logger.info("[initSecretListLocal] localBackUpFile path        = "+localBackUpFile.getAbsolutePath());
			logger.info("[initSecretListLocal] localBackUpFile exists      = "+localBackUpFile.exists());
			logger.info("[initSecretListLocal] localBackUpFile length      = "+localBackUpFile.length());
			logger.info("[initSecretListLocal] localBackUpFile lastModified= "+localBackUpFile.lastModified());
			
			if (localBackUpFile_BAK.exists()) {
				logger.info("[initSecretListLocal] localBackUpFile.bak path        = "+localBackUpFile_BAK.getAbsolutePath());
				logger.info("[initSecretListLocal] localBackUpFile.bak exists      = "+localBackUpFile_BAK.exists());
				logger.info("[initSecretListLocal] localBackUpFile.bak length      = "+localBackUpFile_BAK.length());
				logger.info("[initSecretListLocal] localBackUpFile.bak lastModified= "+localBackUpFile_BAK.lastModified());
				
				// The .bak copy is used only when the main file is missing, which covers a save
				// stopped after the main file was renamed to .bak but before .tmp was renamed in.
				if (!localBackUpFile.exists()) {
					localBackUpFile = localBackUpFile_BAK;
				}
			}

			if (localBackUpFile.exists() && localBackUpFile.length() > 0) {
				reader = new BufferedReader(
						new FileReader(localBackUpFile));
				
				String line = null;
				StringBuilder stringBuilder = new StringBuilder();
				
				// readLine drops line breaks and the lines are joined with nothing; the save path
				// writes one unbroken string.
				while ((line = reader.readLine()) != null) {
					stringBuilder.append(line);
				}
				logger.info("[initSecretListLocal] string in file length = "+stringBuilder.length());
				
				
				// Counterpart of XCryptionUtil.encrypt in saveAtlasSecretMapJsonToBackup, using
				// the same authSecret.
				String jsonString = XCryptionUtil.decrypt(stringBuilder.toString(), authSecret);
				
				if (jsonString != null && jsonString.length() > 0) {
					logger.info("[initSecretListLocal] encrypted json length = "+jsonString.length());
					
					boolean bParsedBackupJson = false;
					JSONObject backupJson = JSONObject.parseObject(jsonString);
					
					String version = backupJson.getString(JSON_KEY_VERSION);
					logger.info("[initSecretListLocal] json version = "+version);
					// A missing or different version leaves secretMap empty, so the method returns
					// the read error.
					if (LOCAL_BACKUP_VERSION.equals(version)) {
						bParsedBackupJson = true;
					}
					
					if (bParsedBackupJson) {
						JSONObject secretMapJson = backupJson.getJSONObject(JSON_KEY_SECRET_MAP);
						logger.info("[initSecretListLocal] secretMapJson is null ?  = " + (secretMapJson == null));
						if (secretMapJson != null) {
							SecretMapJsonUtils.convertJsonToAtlasSecretMap(
									secretMap, 
									secretMapJson);
						}
					}
				}

				logger.info("[initSecretListLocal] secretMap size  = " + secretMap.size());
				if (secretMap.size() > 0 ) {
					error = WsgException.ErrorCode.ErrNone;
				}
			}
		} catch (Exception e) {
			// log exception but just return error if any
			logger.error("[initSecretListLocal] exception   = " + e.toString());
		} finally {
			// The read lock is released in finally whether reading succeeded, failed or threw.
			try {
				if (reader != null)
					reader.close();
			} catch (Exception e) {
				reader = null;
			}
			mBackupFileLock.readLock().unlock();
		}
		
		return error;
	}
	/**
	 * 从Tair刷新用于签名验证密码数据
	 */
	public void init() {
		// if this failed, keep using the current secret map
		// and do the sign check as before
		
		try {
			// Forced refresh that bypasses the interval; on failure the current cache stays in
			// use.
			init (true, null);
		} catch (WsgException e) {
			logger.error("[init] " + e.toString());
		}
	}

	/**
	 * 从Tair刷新用于签名验证密码数据；可以抛出异常
	 */
	public void initWithException() throws WsgException {
		// Same forced refresh as init, but the WsgException reaches the caller.
		init (true, null);
	}
	
	/**
	 * Without a target id, an unforced call returns unless the interval has passed and this thread
	 * wins the compare-and-set on mLastInitTime; with last 1,000,000, now 2,000,000 and interval
	 * 3,600,000 it returns. A forced call also tries the compare-and-set but goes on either way,
	 * and targeted calls leave the timestamp alone.
	 */
	private void init(boolean force, String targetAppId) throws WsgException {
		//first fast check
		long lastTime = mLastInitTime.get();
		long curTime = System.currentTimeMillis();
		
		if (targetAppId == null || targetAppId.length() == 0) {
			if (curTime - lastTime < mIntervalRefreshTime && !force)
				return;
			
			//then compare-lock check
			if (!mLastInitTime.compareAndSet(lastTime, curTime) && !force) {
				return;
			}
		}
		
		// A forced refresh runs inline and passes its WsgException on; an unforced one is queued
		// and its errors are only logged.
		if (force) {
			initImpl (mWBSecretType, mTairManager, mTairNameSpace, mAuthSecret, targetAppId);
		} else if (mIsDoingBackgroundInit.compareAndSet(false, true)) {
			try {
				mBackgroundExecutor.submit(new Runnable() {
					public void run() {
						try {
							logger.info(" [init] Background init start...");
							initImpl (mWBSecretType, mTairManager, mTairNameSpace, mAuthSecret, null);
							logger.info(" [init] Background init end......");
						} catch (WsgException WsgExp) {
							logger.error("[init] Background init error! Exception = "+WsgExp.toString());
						}
						// Cleared whether initImpl finished or threw WsgException, which allows
						// the next unforced refresh.
						mIsDoingBackgroundInit.set(false);
					}
				});
			} catch (Exception e) {
				logger.error("[init] Submit background init task error! Exception = "+e.toString());
				mIsDoingBackgroundInit.set(false);
			}
		}
	}
	
	/**
	 * Logs only the key strings platform+type+appid+version, never the secrets; nothing is listed
	 * when wbType has the wrong length.
	 */
	private void printSecretMap(String name, HashMap<String, HashMap<String, SecretList> > secretMap) {
		logger.info("+++++++++++++ printSecretMap ++++++++++++++");
		String wbType = mWBSecretType;

		logger.info("   Name       : "+name);
		logger.info("   MapSize    : "+secretMap.size());
		logger.info("   WbType     : "+wbType);
		
		List<String> printList = new ArrayList<>();
		if (secretMap.size() > 0 && wbType != null && wbType.length() == AtlasSignHeader.TYPE_LENGTH) {
			for (String platform : secretMap.keySet()) {
				HashMap<String, SecretList> appIdMap = secretMap.get(platform);
				for (String appid : appIdMap.keySet()) {
					SecretList secretList = appIdMap.get(appid);
					for(SecretEntry entry : secretList.EntryList) {
						printList.add(platform+wbType+appid+entry.VersionString);
					}
				}
			}
			
			logger.info("   SecretSize : "+printList.size());

			if (printList.size() > 0) {
				int i = 0;
				for (String string : printList) {
					logger.info("   ["+(i++)+"] "+string);
				}
			}
		}
		logger.info("------------- printSecretMap --------------");
	}
	
	private boolean checkIfDoLocalInit(String targetAppId) {
		boolean doLocalInit = false;
		
		//read lock to check if initialized
		mSecretMapLock.readLock().lock();

		try {
			// The backup is used only to fill an empty cache on a full load, never for a targeted
			// refresh.
			if (mAtlasSecretMap.isEmpty() && (targetAppId == null || targetAppId.length() == 0)) {
				doLocalInit = true;
			}
			
		} finally { 
			mSecretMapLock.readLock().unlock();
		}
		
		return doLocalInit;
	}
	
	/**
	 * Wraps the map JSON with the backup version, encrypts it with authSecret, writes it to .tmp,
	 * then rotates: the old .bak is deleted, the main file is renamed to .bak, and .tmp is renamed
	 * to the main file. If the second rename never happens, initSecretListLocal falls back to
	 * .bak.
	 */
	private void saveAtlasSecretMapJsonToBackup(JSONObject secretMapJson, String targetType, int tairNameSpace, String authSecret) {
		
		logger.info("[saveAtlasSecretMapJsonToBackup] start : secretMapJson != null is "+(secretMapJson != null));
		
		if (secretMapJson != null) {
			mBackupFileLock.writeLock().lock();
			
			BufferedWriter writer = null;
			File localBackUpFile = null;
			try {
				String localBackUpFileString = getLocalBackupFilePath(targetType, tairNameSpace);
				localBackUpFile = new File(localBackUpFileString);
				File localBackUpFile_TMP = new File(localBackUpFileString + ".tmp");
				File localBackUpFile_BAK = new File(localBackUpFileString + ".bak");
				
				logger.info("[saveAtlasSecretMapJsonToBackup] start : localBackUpFile exist  ="+localBackUpFile.exists());
				logger.info("[saveAtlasSecretMapJsonToBackup] start : localBackUpFile length ="+localBackUpFile.length());
				logger.info("[saveAtlasSecretMapJsonToBackup] start : localBackUpFile last modified time ="+localBackUpFile.lastModified());

				// json
				JSONObject backupJson = new JSONObject();
				backupJson.put(JSON_KEY_VERSION, LOCAL_BACKUP_VERSION);
				backupJson.put(JSON_KEY_SECRET_MAP, secretMapJson);

				// get string
				String backupJsonString = backupJson.toString();
				String encryptedBackupString = XCryptionUtil.encrypt(backupJsonString, authSecret);
				
				if (encryptedBackupString != null) {
					logger.info("[saveAtlasSecretMapJsonToBackup] encryptedBackupString length ="+encryptedBackupString.length());
					//FileWriter will create the file if doesn't exist, but its parent path will not created for sure
					File parentDir = localBackUpFile.getParentFile();
					if (!parentDir.exists())
						parentDir.mkdirs();
					// Removes a stale .tmp left by an earlier failed save before writing a new
					// one.
					localBackUpFile_TMP.delete();
					writer = new BufferedWriter(new FileWriter(localBackUpFile_TMP));
					writer.write(encryptedBackupString);
					
					// Closed before the renames so the file is fully written when it becomes the
					// main backup.
					writer.close();
					writer = null;
					// write to .tmp first, then swap it in by renaming
					if (localBackUpFile.exists()) {
						//just delete
						if (localBackUpFile_BAK.exists()) {
							localBackUpFile_BAK.delete();
						}
						
						//move current file to bak
						if (!localBackUpFile.renameTo(localBackUpFile_BAK)) {
							logger.error("[saveAtlasSecretMapJsonToBackup] failed to rename current backup file to .bak");
						}
					}

					if (!localBackUpFile_TMP.renameTo(localBackUpFile)) {
						logger.error("[saveAtlasSecretMapJsonToBackup] failed to rename .tmp file");
					}
				}
			} catch (Exception e) {
				// log exception but just return error if any
				logger.error("[saveAtlasSecretMapJsonToBackup] exception   = " + e.toString());
			} finally {
				try {
					if (writer != null)
						writer.close();
				} catch (Exception e) {
					writer = null;
				}
				if (localBackUpFile != null) {
					logger.info("[saveAtlasSecretMapJsonToBackup] end : localBackUpFile exist  ="+localBackUpFile.exists());
					logger.info("[saveAtlasSecretMapJsonToBackup] end : localBackUpFile length ="+localBackUpFile.length());
					logger.info("[saveAtlasSecretMapJsonToBackup] end : localBackUpFile last modified time ="+localBackUpFile.lastModified());
				}
				mBackupFileLock.writeLock().unlock();
			}
		}
	}
	
	/**
	 * Validates settings, creates a Tair manager when none is set, loads from the network and
	 * falls back to the backup if allowed, merges into the cache under the write lock, then writes
	 * the backup after releasing it. Every failure ends as a thrown WsgException.
	 */
	private void initImpl(
			String targetType, 
			TairManager tairManager,
			int tairNameSpace,
			String authSecret,
			String targetAppId) throws WsgException {
		
		WsgException.ErrorCode error = WsgException.ErrorCode.ErrNone;
		// A fresh map, so a failed load leaves the cache untouched until the merge.
		HashMap<String, HashMap<String, SecretList>> secretMap = new HashMap<>();
		
		logger.info("[initImpl] start time = " + System.currentTimeMillis());
		
		// check if all input are legal
		if (    (tairNameSpace < 0) || 
		        (targetType == null) || (targetType.length() != AtlasSignHeader.TYPE_LENGTH) ||
			    (authSecret == null) || authSecret.length() == 0) {
			logger.error("[initImpl][ErrASInvalidBean] tairManager   = " + tairManager);
			logger.error("[initImpl][ErrASInvalidBean] tairNameSpace = " + tairNameSpace);
			logger.error("[initImpl][ErrASInvalidBean] targetType    = " + targetType);
			logger.error("[initImpl][ErrASInvalidBean] authSecret    = " + (authSecret == null ? "null" : "******"));
			error = WsgException.ErrorCode.ErrASInvalidBean;
		} else {
			
			String tairConfigID = getTairConfigID();
			Boolean tairDynamicConfig = getTairDynamicConfig();
			
			/* without a tairManager, a tairConfigID is needed to create one
			 */
			if (tairManager == null && (tairConfigID == null || tairConfigID.length() == 0))
			{
				logger.error("[initImpl][ErrASInvalidBean] tairConfigID    = " + tairConfigID);
				error = WsgException.ErrorCode.ErrASInvalidBean;
			} else {
				boolean doLocalInit = checkIfDoLocalInit(targetAppId);
				boolean isDataFromLocal = false;
				
				// A manager created here is local to this call and is not kept for later
				// refreshes.
				if (tairManager == null) {
					try {
						MultiClusterTairManager newTairManager = new MultiClusterTairManager();
						newTairManager.setConfigID(tairConfigID);
						newTairManager.setDynamicConfig(tairDynamicConfig);
						newTairManager.init();
						tairManager = newTairManager;
					} catch (Exception e) {
						logger.error("[initImpl][ErrASFailedInitTariManager] tairConfigID    = " + tairConfigID);
						error = WsgException.ErrorCode.ErrASFailedInitTairManager;
					} 
				}

				logger.info("[initImpl] targetAppId       = " + targetAppId);
				logger.info("[initImpl] tairManager       = " + tairManager);
				logger.info("[initImpl] tairNameSpace     = " + tairNameSpace);
				logger.info("[initImpl] targetType        = " + targetType);
				logger.info("[initImpl] authSecret        = " + "******");
				logger.info("[initImpl] tairConfigID      = " + tairConfigID);
				logger.info("[initImpl] tairDynamicConfig = " + tairDynamicConfig);
				logger.info("[initImpl] doLocalInit       = " + doLocalInit);
					
				if (tairManager != null) {
					error = initSecretList(targetType, secretMap, tairManager,
							tairNameSpace, authSecret, targetAppId);
				}
				logger.info("[initImpl] after network init= " + error);
				
				// Network failure here includes failure to create the manager, since that leaves
				// tairManager null and the error set.
				if (error != WsgException.ErrorCode.ErrNone && doLocalInit) {
					error = initSecretListLocal(targetType, secretMap,
								tairNameSpace, authSecret);
					
					if (error == WsgException.ErrorCode.ErrNone)
						isDataFromLocal = true;
				}
				logger.info("[initImpl] final error        = " + error);
				
				if (error == WsgException.ErrorCode.ErrNone) {
					JSONObject secretMapJson = null;
					mSecretMapLock.writeLock().lock();
					
					try {
						// print the secret map
						printSecretMap("QueriedMap", secretMap);
						printSecretMap("OriginalCacheMap", mAtlasSecretMap);
						
						mergeSecretMap(targetAppId, secretMap);
						
						// Data loaded from the backup is not written back to it.
						if (!isDataFromLocal) {
							// The JSON is built inside the lock from a consistent cache; the file
							// write happens after unlock so sign checks are not held up by file
							// I/O.
							secretMapJson = SecretMapJsonUtils.convertAtlasSecretMapToJson(mAtlasSecretMap);
						}
						
						printSecretMap("NewCacheMap", mAtlasSecretMap);
					} finally {
						mSecretMapLock.writeLock().unlock();
					}
					
					if (secretMapJson != null) {
				        saveAtlasSecretMapJsonToBackup(secretMapJson, targetType, tairNameSpace, authSecret);
					}
				} 
			}
		}
		
		logger.info("[initImpl] end time = " + System.currentTimeMillis());
		
	    // Every failure path reaches this throw; background callers log it and forced callers
	    // receive it.
	    if (error != WsgException.ErrorCode.ErrNone) {
       	    throw new WsgException(error);
	    }
	}

	/**
	 * Runs with the write lock held. For a target id, platforms in the result get that id's entry,
	 * new platforms are added whole, and platforms missing from the result lose the id and are
	 * dropped once empty. For example cache {p1:{a,b}, p2:{a}}, target a and result {p1:{a'}} give
	 * {p1:{a',b}}.
	 */
	private void mergeSecretMap(String targetAppId, HashMap<String, HashMap<String, SecretList>> secretMap) {
		if (targetAppId != null && targetAppId.length() > 0) { // merge only the target appid
			ArrayList<String> modifiedPlatform = new ArrayList<>();
			ArrayList<String> insertedPlatform = new ArrayList<>();
			ArrayList<String> removedPlatform = new ArrayList<>();
			
			for (String item : secretMap.keySet()) {
				if (mAtlasSecretMap.containsKey(item)){
					modifiedPlatform.add(item);
				} else {
					insertedPlatform.add(item);
				}
			}
			
			for (String item : mAtlasSecretMap.keySet()) {
				if (!secretMap.containsKey(item)) {
					removedPlatform.add(item);
				}
			}
			
			for (String item : modifiedPlatform) {
				mAtlasSecretMap.get(item).put(targetAppId, secretMap.get(item).get(targetAppId));
			}
			
			for (String item : insertedPlatform) {
				mAtlasSecretMap.put(item, secretMap.get(item));
			}
			
			for (String item : removedPlatform) {
				HashMap<String, SecretList> secretList = mAtlasSecretMap.get(item);
				secretList.remove(targetAppId);
				if (secretList.size() == 0) {
					mAtlasSecretMap.remove(item);
				}
			}
		} else {
			// Without a target the new map replaces the cache as a whole, which also drops
			// platforms no longer in Tair.
			mAtlasSecretMap = secretMap;
		}
	}
	
	/**
	 * 检查签名是否合法
	 * 
	 * @param input 签名的输入内容
	 * @param appSecret 客户端自定义的密码
	 * @param iv 输入的随机数
	 * @param sign 该签名中的头部信息和签名值
	 * @return true表示签名是合法的，false表示签名不合法
	 * @throws WsgException 针对密码获取失败，密码无效等异常进行抛出
	 */
	public boolean doSignCheck(String input, String appSecret, String iv, String sign)  throws WsgException {
		// Read once so the validation and header parsing use the same value.
		String wbType = mWBSecretType;
		
		if (appSecret == null || appSecret.length() == 0
			|| input == null || input.length() == 0
			|| sign == null || sign.length() <= AtlasSignHeader.HEADER_LENGTH
			|| iv == null || iv.length() == 0
			|| wbType == null || wbType.length() != AtlasSignHeader.TYPE_LENGTH) {
			throw new WsgException(WsgException.ErrorCode.ErrASInvalidParam);
		}
		
		// sign.substring(2,6).equals("0000") -> for daily
		if (sign.substring(2, 6).equals("0000")) iv = ATLAS_SIGN_DAILY_IV;
		
		AtlasSignHeader header = AtlasSignHeader.valueof(sign, wbType);
		if (header == null) {
			throw new WsgException(WsgException.ErrorCode.ErrASInvalidHeader);
		}
		
		try {
			// Unforced refresh that is throttled and queued; failures are only logged and the
			// check goes on with the current cache.
			init(false, null);
		} catch (WsgException e) {
			logger.error("[doSignCheck] " + e.toString());
		}
		
		SecretList atlasSecretList = null;
		String atlasSecret = null;
		
		//all read
		mSecretMapLock.readLock().lock();
		try {
			HashMap<String, SecretList> appIdMap = mAtlasSecretMap.get(header.getPlatform());
			
			if (appIdMap != null) {
				atlasSecretList = appIdMap.get(header.getAppId());
			}
		} finally { 
			mSecretMapLock.readLock().unlock();
		}
		
		if (atlasSecretList != null) {
			// A version above MaxVersion fails without scanning the entries.
			if (header.getVersion() <= atlasSecretList.MaxVersion) {
				for (SecretEntry entry : atlasSecretList.EntryList) {
					if (entry.Version == header.getVersion()) {
						atlasSecret = entry.Secrect;
						break;
					}
				}
			}
		}
		
		// A missing platform, app id or version all end in the same error.
		if (atlasSecret == null || atlasSecret.length() == 0) {
			throw new WsgException(WsgException.ErrorCode.ErrASFailedGetAtlasSecret);
		}
		
		// check the sign with atlas secret
		try {
			return CheckWithoutConfig.checkAtlasSign(input, appSecret, iv, atlasSecret, sign);
		} catch (Exception e) {
			// Only the data-error and unsupported-algorithm codes are mapped to exceptions; any
			// other failure falls through and returns false.
			if (e instanceof CheckException) {
				CheckException checkException = (CheckException) e;
				if (checkException.getErrorCode() == CheckException.EM_ERROR_CODE.ER_DATA_ERROR) {
					throw new WsgException(WsgException.ErrorCode.ErrASInvalidParam);
				} else if (checkException.getErrorCode() == CheckException.EM_ERROR_CODE.ER_UNSUPPROT_ALGORITHM){
					throw new WsgException(WsgException.ErrorCode.ErrUnsupportAlgorithm);
				}
			}
		}
		
		return false;
	}
	
	/**
	 * 失效服务ID的缓存，并重新从TAIR取数据
	 * 
	 * @param appid 服务ID ， 4位字符的字符串，例如“000a”
	 * @return true表示已经进行释放并重新从TAIR取数据，false表示之前没有该缓存数据
	 * @throws WsgException 当服务ID不合法时抛出异常
	 */
	public boolean invalidCache(String appid) throws WsgException {
		// The result reports whether cached data existed before the refresh, not whether the
		// refresh succeeded.
		boolean result = false;
		if (appid == null || appid.length() == 0) {
			
			//all read
			mSecretMapLock.readLock().lock();
			try {
				result = mAtlasSecretMap.size() > 0;
			} finally {
				mSecretMapLock.readLock().unlock();
			}
			
			// A forced full refresh; its WsgException goes to the caller.
			init(true, null);
			
		} else if (appid.length() != AtlasSignHeader.APPID_LENGTH) {
			logger.error("[invalidCache][ErrASInvalidParam] appid=" + appid);
			throw new WsgException(WsgException.ErrorCode.ErrASInvalidParam);
		} else {
			//read : should check whether insert or override
			mSecretMapLock.readLock().lock();
			try {
				for (HashMap<String, SecretList> item : mAtlasSecretMap.values()) {
					if (item.containsKey(appid)) {
						result = true;
						break;
					}
				}
			} finally {
				mSecretMapLock.readLock().unlock();
			}
			
			// A forced targeted refresh that merges only this id into the cache; its WsgException
			// goes to the caller.
			init(true, appid);
		}
		
		return result;
	}
}
