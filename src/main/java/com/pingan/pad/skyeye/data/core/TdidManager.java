/*
 * Finds, checks and stores an id string kept in two copies, one in shared preferences and one in a
 * file in the app's OBB directory; it also stores device model and first-install time in PrefStore
 * and in hidden files. resolveTdid reads both copies, takes the first that fits a strict pattern
 * and falls back to a looser one, then writes the chosen value to whichever copy differs, so the
 * copies converge. The model and install-time getters prefer PrefStore and fall back to the files
 * written by writeDeviceFiles. Errors are logged and come back as null or empty results.
 */
package com.pingan.pad.skyeye.data.core;

import android.content.Context;
import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.regex.Pattern;

public class TdidManager {
	/**
	 * matches() needs the whole string: one digit and exactly 32 lowercase hex characters, 33 in
	 * all.
	 */
	private static final Pattern tdidPattern = Pattern.compile("[0-9][0-9a-f]{32}");
	/**
	 * Allows 25 to 33 characters in all, so a 30-character value passes only this pattern.
	 */
	private static final Pattern looseTdidPattern = Pattern.compile("[0-9][0-9a-f]{24,32}");
	
	/**
	 * The saved copy is checked before the file, so when both are valid the preferences value
	 * wins. The two "" slots are always skipped as empty.
	 */
	static String resolveTdid(Context context, String configPath, String prefKey){
		String ret = null;
		try{
			// In test mode the file name is configPath as given; otherwise getFileSuffix is
			// appended.
			boolean useConfigName = StringUtils.isTestMode();
			String saved = TdidManager.readPrefValue(context, "SkyEyeHRX_tdid", prefKey);
			String file = TdidManager.readTdidFile(context, configPath, useConfigName);
			
			String[] tdids = {saved, file, "", ""};

			for (String tdid : tdids) {
				if (!StringUtils.isEmpty(tdid) && tdidPattern.matcher(tdid).matches()) {
					ret = tdid;
					break;
				}
			}
			
			// 允许99%的用户使用宽松的校验
			if(StringUtils.isEmpty(ret) && !StringUtils.isEmpty(saved) && Math.random() < 0.99f){
				for (String tdid : tdids) {
					if (!StringUtils.isEmpty(tdid) && looseTdidPattern.matcher(tdid).matches()) {
						ret = tdid;
						break;
					}
				}
			}
			
			// A value taken from the file is copied into preferences, and one taken from
			// preferences rewrites the file. Nothing is written when ret is null.
			if(!StringUtils.isEmpty(ret)){
				if(!ret.equals(saved))
					TdidManager.saveToPrefs(context, "SkyEyeHRX_tdid", prefKey, ret);
				
				if(!ret.equals(file))
					TdidManager.writeTdidFile(context, configPath, ret, useConfigName);
			}
		}catch(Throwable t){
			SkyLog.logError(t);
		}
		return ret;
	}
	
	/**
	 * 读取TDID
	 */
	static String readTdid(Context context, String prefKey) {
		String ret = null;
		try {
			String str = TdidManager.readPrefValue(context, "tdid", prefKey);
			String[] ids = { str };
			for (String id : ids) {
				if (!StringUtils.isEmpty(id) && tdidPattern.matcher(id).matches()) {
					ret = id;
					break;
				}
			}
			// 允许99%的用户使用宽松的校验
			if (StringUtils.isEmpty(ret) && !StringUtils.isEmpty(str) && Math.random() < 0.99f) {
				for (String id : ids) {
					if (!StringUtils.isEmpty(id) && looseTdidPattern.matcher(id).matches()) {
						ret = id;
						break;
					}
				}
			}
		} catch (Throwable t) {
			SkyLog.logError(t);
		}
		return ret;
	}

	/**
	 * 从存储设备中读取TDID文件，文件不存在或读取失败时返回空串
	 */
	public static String readTdidFile(Context context, String configPath, boolean useConfigName) {
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                final File file = new File(context.getObbDir().getAbsolutePath(), useConfigName ? configPath : configPath + getFileSuffix(context));
                return readFileText(file);
            } else {
                return "";
            }
        } catch (Throwable e){
            SkyLog.logError(e);
        }
		return null;
	}
	
	/**
	 * Uses the same path rule as readTdidFile and does nothing below API 11.
	 */
	public static void writeTdidFile(Context context, String configPath, String tdid, boolean useConfigName) {
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                final File file = new File(context.getObbDir().getAbsolutePath(), useConfigName ? configPath : configPath + getFileSuffix(context));
				writeFileText(file, tdid);
			}
		} catch (Throwable e) {
			SkyLog.logError(e);
		}
	}
	
	static String getFileSuffix(Context context) {
		return "";
	}
	
	public static boolean isSupportedFlag(Context context, String supportedKey, String text) {
		return false;
	}
	
	public static String getUnsupportedId(Context context, String configPath) {
		return null;
    }
	
	static void saveTdid(Context context, String tdid) {
		try {
			SharedPrefsHelper.saveString(context, "SkyEyeHRX_tdid", "LnB7dw==", tdid);
		} catch (Throwable t) {
			SkyLog.logError(t);
		}
	}
	
	/**
	 * Drops errors without logging, unlike saveToPrefs.
	 */
	static void saveTdidPref(Context context, String key, String value) {
    	try{
    		SharedPrefsHelper.saveString(context, "SkyEyeHRX_tdid", key, value);
    	}catch(Throwable t) {
    	}
    }
	
	static void saveToPrefs(Context context, String prefName, String key, String value) {
    	try{
    		SharedPrefsHelper.saveString(context, prefName, key, value);
    	}catch(Throwable t) {
    		SkyLog.logError(t);
    	}
    }
	
	/**
	 * Reads only the named preferences file, with "" as the missing-value default; null comes only
	 * from an exception.
	 */
	static String readTdidPref(Context context, String key) {
    	try{
    		return SharedPrefsHelper.getString(context, "SkyEyeHRX_tdid", key, "");
    	}catch(Throwable t) {
    		SkyLog.logError(t);
    	}
    	return null;
    }
	
	/**
	 * Writes both copies every time, picking the file name by test mode the same way resolveTdid
	 * does.
	 */
	static void storeTdid(Context context, String configPath, String prefKey, String tdid) {
		try{
			saveToPrefs(context, "SkyEyeHRX_tdid", prefKey, tdid);
			writeTdidFile(context, configPath, tdid, StringUtils.isTestMode());
		}catch(Throwable t) {
			SkyLog.logError(t);
		}
	}
	
	/**
	 * Makes a single read of at most 128 bytes, decoded with the platform charset; longer files
	 * are cut to that length. A missing or unreadable file gives "".
	 */
	private static String readFileText(File file) {
		FileInputStream fis = null;
		try{
			if(file.exists() && file.canRead()) {
				fis = new FileInputStream(file);
				byte[] buffer = new byte[128];
				int read = fis.read(buffer);
				return new String(buffer, 0, read);
			}
		}catch(Throwable t) {
			SkyLog.logError(t);
		}finally {
			IoUtils.closeQuietly(fis);
		}
		return "";
	}
	
	/**
	 * The file name is "." plus the encoded word "model", matching writeDeviceFiles.
	 */
	public static String readModel(Context context) {
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				String modelKey = StringUtils.encodeValue("model");
				String modelFileKey = "." + modelKey;
				File file = new File(context.getObbDir().getAbsolutePath(), modelFileKey);
				return readFileText(file);
			} else	
				return "";
		} catch (Throwable e) {
			SkyLog.logError(e);
		}
		return null;
	}
	
	public static String readInstallTime(Context context) {
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				String installTimeKey = StringUtils.encodeValue("firstInstallTime");
				String installTimeFileKey = "." + installTimeKey;
				File file = new File(context.getObbDir().getAbsolutePath(), installTimeFileKey);
				return readFileText(file);
			} else	
				return "";
		} catch (Throwable e) {
			SkyLog.logError(e);
		}
		return null;
	}
	
	/**
	 * Returns the encoded form, since saveDeviceInfo stores model and install time only after
	 * StringUtils.encodeValue.
	 */
	public static String getModel(Context context) {
		String model = PrefStore.getModel(); 
		if(StringUtils.isEmpty(model)) {
			model = readModel(context);
		}
		return model;
	}
	
	public static String getInstallTime(Context context) {
		String installTime = PrefStore.getFirstInstallTime();
		if(StringUtils.isEmpty(installTime)) {
			installTime = readInstallTime(context);
		}
		return installTime;
	}
	
	public static void saveDeviceInfo(Context context) {
		String model = SystemInfo.getModelName();
		// String concatenation turns the install time into text before it is encoded.
		String installTime = PackageInfoCache.getInstance().getFirstInstallTime(SdkConfig.appContext) + ""; 
		model = StringUtils.encodeValue(model);
		installTime = StringUtils.encodeValue(installTime);
		PrefStore.setModel(model);
		PrefStore.setFirstInstallTime(installTime);
		writeDeviceFiles(context, model, installTime);
	}
	
	/**
	 * These names must match readModel and readInstallTime, which build them the same way.
	 */
	public static void writeDeviceFiles(Context context, String model, String installTime) {
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				String modelKey = StringUtils.encodeValue("model");
				String modelFileKey = "." + modelKey;
				String installTimeKey = StringUtils.encodeValue("firstInstallTime");
				String installTimeFileKey = "." + installTimeKey;
				File file = new File(context.getObbDir().getAbsolutePath(), modelFileKey);
				writeFileText(file, model);
				file = new File(context.getObbDir().getAbsolutePath(), installTimeFileKey);
				writeFileText(file, installTime);
			}
		} catch (Throwable e) {
			SkyLog.logError(e);
		}
	}
	
	/**
	 * FileOutputStream truncates an existing file, so each write replaces the old content.
	 */
	private static void writeFileText(File file, String value) {
		FileOutputStream fos = null;
		try{
			fos = new FileOutputStream(file);
			fos.write(value.getBytes());
		}catch(Throwable t){
			SkyLog.logError(t);
		}finally {
			IoUtils.closeQuietly(fos);
		}
	}
	
	/**
	 * Reads the named preferences file first and falls back to the default preferences under the
	 * same key when that value is empty.
	 */
	static String readPrefValue(Context context, String fileName, String key) {
		String ret = null;
		try {
			ret = SharedPrefsHelper.getString(context, fileName, key, null);
			if (StringUtils.isEmpty(ret)) {
				ret = SharedPrefsHelper.getDefaultString(context, key, null);
			}
		} catch (final Throwable t) {
			SkyLog.logError(t);
		}
		return ret;
	}
}
