/*
 * Works out and caches the device identifiers that the analytics code reports, holding each in a
 * static field so later calls reuse the first result. getDeviceCookieId and getNewCookieId read a
 * stored id through TdidManager. When that id is missing or rejected by isInvalidId, they derive
 * one with buildFallbackId, which tries getImeiBasedId, then getDeviceIdBased, then a persisted
 * random UUID, and marks the source with a leading digit. isInvalidId also rejects every non-empty
 * id while the stored model or first-install time differ from the current ones, so those stored
 * values act as shared state that forces a new id. getCompositeDeviceInfo joins all identifiers
 * and hardware values into one pipe-separated record.
 */
package com.pingan.pad.skyeye.data.core;

import android.content.ContentResolver;
import android.content.Context;
import android.os.Build;
import android.os.SystemClock;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.regex.Pattern;

public class DeviceIdentifier {
    /**
     * Cached in memory after the first successful getTdid; an empty string is a valid cached value
     * and means no usable id, so the lookup is not repeated.
     */
    static String cachedTdid;
    private static String cachedMac;
    private static String cachedInstallId;
    private static String cachedLegacyId;
    static String cachedNewCookieId;
    private static final Pattern macPattern = Pattern.compile("^([0-9A-F]{2}:){5}([0-9A-F]{2})$");
    /**
     * Volatile so that a thread reading it sees the value written inside the synchronized
     * getDeviceCookieId.
     */
    static volatile String cachedDeviceId;
    private static String cachedCompositeInfo;
    private static String cachedFeature;
    /**
     * getTdid compares against these by exact, case-sensitive equality, and a match is stored as
     * an empty tdid.
     */
    private static final String[] invalidIds = new String[]{"0000000000000000", "9774d56d682e549c", "0123456789abcdef", "24466e74882cc0a1", "a5f5faddde9e9f02", "b180f562ecc26c5e", "2790b965e86693ed", "48e05623752ff4f0", "8e17f7422b35fbea", "5551ece2ac8064a2", "ceca46958ec353ea", "8645030100002310"};

    public DeviceIdentifier() {
    }

    /**
     * Synchronized so only one thread resolves, possibly regenerates and stores the cookie id;
     * failures are logged, and the method then returns whatever was cached, possibly null.
     */
    public static synchronized String getDeviceCookieId(Context context) {
        if (cachedDeviceId == null) {
            try {
                String cookieName = getCookieName(context, false);
                cachedDeviceId = TdidManager.resolveTdid(context, cookieName, StringConfig.deviceIdPrefKey);
                // Besides empty ids, this also rejects a perfectly readable id once the device
                // model or install time no longer match, which makes a changed device get a fresh
                // id.
                if (isInvalidId(cachedDeviceId)) {
                    if (PrefStore.isZeroFlag()) {
                        // A second source is consulted only when PrefStore.isZeroFlag is set; its
                        // value must still pass isInvalidId.
                        cachedDeviceId = TdidManager.readTdid(context, StringConfig.deviceIdPrefKey);
                    }

                    if (isInvalidId(cachedDeviceId)) {
                        // buildFallbackId runs before saveDeviceInfo, so a device-changed check
                        // inside it still compares against the old stored model and install time.
                        cachedDeviceId = buildFallbackId(context);
                        TdidManager.saveDeviceInfo(context);
                    }

                    // Any id that passed through the rejection branch is written back, including
                    // one read from the second source, so the next start finds it under the cookie
                    // name.
                    TdidManager.storeTdid(context, cookieName, StringConfig.deviceIdPrefKey, cachedDeviceId);
                }
            } catch (Throwable e) {
                SkyLog.logError(e);
            }
        }

        return cachedDeviceId;
    }

    /**
     * Returns true for null or empty input, for any id listed by SdkConfig.getAllowedEventIds, and
     * whenever isDeviceChanged reports a change; only the last check reads SdkConfig.appContext
     * instead of a passed context.
     */
    private static boolean isInvalidId(String id) {
        if (StringUtils.isEmpty(id)) {
            return true;
        } else {
            List<String> allowedIds = SdkConfig.getAllowedEventIds();
            if (allowedIds != null) {
                Iterator<String> iterator = allowedIds.iterator();

                while(iterator.hasNext()) {
                    String allowedId = iterator.next();
                    if (id.equals(allowedId)) {
                        return true;
                    }
                }
            }

            // On the first run, isDeviceChanged stores the current model and install time and
            // reports no change.
            if (isDeviceChanged(SdkConfig.appContext)) {
                return true;
            } else {
                return false;
            }
        }
    }

    @Deprecated
    public static synchronized String getLegacyId(Context context) {
        if (cachedLegacyId == null) {
            try {
                cachedLegacyId = TdidManager.readTdid(context, StringConfig.deviceIdPrefKey);
                if (isInvalidId(cachedLegacyId)) {
                    cachedLegacyId = buildLegacyId(context);
                }
            } catch (Throwable e) {
                SkyLog.logError(e);
            }
        }

        return cachedLegacyId;
    }

    /**
     * The new cookie id is only checked for emptiness, not by isInvalidId, before being generated
     * and stored under the "_new" cookie name.
     */
    public static synchronized String getNewCookieId(Context context) {
        if (cachedNewCookieId == null) {
            String cookieName = getCookieName(context, true);
            cachedNewCookieId = TdidManager.resolveTdid(context, cookieName, StringConfig.newCookieIdPrefKey);
            if (StringUtils.isEmpty(cachedNewCookieId)) {
                cachedNewCookieId = buildFallbackId(context);
                TdidManager.storeTdid(context, cookieName, StringConfig.newCookieIdPrefKey, cachedNewCookieId);
            }
        }

        // Calls getDeviceCookieId, which may trigger its whole resolution, and returns an empty
        // string when both ids are equal.
        return !cachedNewCookieId.equals(getDeviceCookieId(context)) ? cachedNewCookieId : "";
    }

    /**
     * Looks in shared preferences first; on a miss it reads a value through readSettingsSecureId,
     * filters it and persists the result. A stored empty result makes the next process read and
     * filter again.
     */
    public static String getTdid(Context context) {
        try {
            if (cachedTdid == null) {
                cachedTdid = SharedPrefsHelper.getString(context, "tdid", "EUNXVRpUWFNKVlkFH1tXGl5TTg===", "");
                if (StringUtils.isEmpty(cachedTdid)) {
                    cachedTdid = readSettingsSecureId(context);
                    boolean clearFlag = false;
                    String[] ids;
                    int count;
                    int index;
                    String id;
                    // too short ids and well-known shared placeholder ids are discarded
                    if (!StringUtils.isEmpty(cachedTdid) && cachedTdid.length() >= 16) {
                        ids = invalidIds;
                        count = ids.length;

                        for(index = 0; index < count; ++index) {
                            id = ids[index];
                            if (id.equals(cachedTdid)) {
                                clearFlag = true;
                            }
                        }
                    } else {
                        clearFlag = true;
                    }

                    if (clearFlag) {
                        // Clearing rather than keeping the rejected value means getDeviceIdBased
                        // later sees an empty tdid and skips its branch.
                        cachedTdid = "";
                    }

                    SharedPrefsHelper.saveString(context, "tdid", "EUNXVRpUWFNKVlkFH1tXGl5TTg===", cachedTdid);
                }
            }

            return cachedTdid;
        } catch (Throwable e) {
            SkyLog.logWithCause("deviceId", e);
            return null;
        }
    }

    /**
     * Looks up a static method by decrypted class and method names taking a ContentResolver and a
     * String, then invokes it with the app's resolver and a decrypted key. It returns null when
     * the call yields null or anything throws.
     */
    private static String readSettingsSecureId(Context context) {
        try {
            Method method = ReflectionHelper.findMethodByClassName(StringCipher.decrypt(StringConfig.settingsClassName), StringCipher.decrypt(StringConfig.settingsMethodName), new Class[]{ContentResolver.class, String.class});
            Object object = ReflectionHelper.invokeMethod(method, null, new Object[]{context.getContentResolver(), StringCipher.decrypt(StringConfig.settingsIdName)});
            return object == null ? null : (String) object;
        } catch (Throwable e) {
            SkyLog.logWithCause("deviceId", e);
            return null;
        }
    }

    public static String getNetworkIdentifier(Context context) {
        return NetworkTypeInfo.getSubscriberInfoStub(context);
    }

    public static String getAdvertisingIdentifier(Context context) {
        return NetworkTypeInfo.getSimSerialStub(context);
    }

    /**
     * Returns null when StringUtils.enabled is false; otherwise it returns the fixed
     * "02:00:00:00:00:00" value, which is cached only when SdkConfig.reportEnabled is set.
     */
    public static String getMacAddress(Context context) {
        if (!StringUtils.enabled) {
            return null;
        }
        if (!StringUtils.isEmpty(cachedMac)) {
            return cachedMac;
        }

        String mac = null;
        String defaultMac = "02:00:00:00:00:00";
        if (!SdkConfig.reportEnabled) {
            return defaultMac;
        }
        cachedMac = !StringUtils.isEmpty(mac) ? mac : defaultMac;
        return cachedMac;
    }

    /**
     * Only a non-empty value stays cached, so an empty result from getOaidFromGoogle is stored and
     * requested again on the next call.
     */
    public static final String getInstallId(Context context) {
        if (StringUtils.isEmpty(cachedInstallId)) {
            String id = SharedPrefsHelper.getString(context, "tdid", "EUNXVRpUUl5cF1sESA==", "");
            if (StringUtils.isEmpty(id)) {
                id = (new OaidHelper()).getOaidFromGoogle(context);
                SharedPrefsHelper.saveString(context, "tdid", "EUNXVRpUUl5cF1sESA==", id);
            }

            cachedInstallId = id;
        }

        return cachedInstallId;
    }

    public static final String getReservedIdentifier(Context context) {
        return !SdkConfig.reportEnabled ? null : null;
    }

    /**
     * Built once and then reused for the life of the process, so time-dependent fields such as the
     * boot timestamp are frozen at the first call.
     */
    public static final String getCompositeDeviceInfo(Context context) {
        if (StringUtils.isEmpty(cachedCompositeInfo)) {
            String macAddress = getMacAddress(context);
            if (!StringUtils.isEmpty(macAddress)) {
                // Turns the MAC into a decimal number: "02:00:00:00:00:00" becomes hex
                // "020000000000", which is 2199023255552.
                macAddress = String.valueOf(Long.parseLong(macAddress.replaceAll(":", ""), 16));
            }

            String deviceId = getTdid(context);
            String mannualDeviceId = getIdentifierByType(context, 0);
            String adId = getAdvertisingIdentifier(context);
            String imsi = getNetworkIdentifier(context);
            String cookieId = getDeviceCookieId(context);
            String installId = getInstallId(context);
            String uniqueId = getReservedIdentifier(context);
            String appSetId = getIdentifierByType(context, 1);
            String androidId = OaidHelper.getOaid(context);
            String buildId = Build.TIME + "";
            String securityPatch = "";
            String extendedInfo = getTimestampTag(context);
            String fingerprint = sanitizePipes(Build.FINGERPRINT);
            long ram = SystemInfo.getMemoryInfo(context)[0];
            long[] memAll = SystemInfo.getStubMemoryArray();
            long rom = memAll[0];
            long scoreSum = memAll[2];
            String feature = getCachedFeature(context);
            String uuid = getOrCreateUuid(context);
            String unsupportedId = getStoredUuid(context);
            String sdkDouble = getSdkDoubleValue(context);
            final String HARMONY_FIELD = "harmony";
            String osBrand = "";
            String harmonyVersion = "";
            if (SystemInfo.isHarmonyOs()) {
                osBrand = HARMONY_FIELD;
                harmonyVersion = SystemInfo.getHarmonyVersion();
            }
            // The format version "2" comes first, followed by 23 fields in fixed order; null
            // values appear as the text "null", and fingerprint has its pipes removed so the field
            // count stays stable.
            cachedCompositeInfo = 2 + "|" + macAddress + "|" + deviceId + "|" + mannualDeviceId + "|" + adId + "|" + imsi + "|" + cookieId + "|" + installId + "|" + uniqueId + "|" + appSetId + "|" + androidId + "|" + buildId + "|" + securityPatch + "|" + extendedInfo + "|" + fingerprint + "|" + ram + "|" + rom + "|" + scoreSum + "|" + feature + "|" + uuid + "|" + unsupportedId + "|" + sdkDouble + "|" + osBrand + "|" + harmonyVersion;
        }

        return cachedCompositeInfo;
    }

    /**
     * Prefers the value TdidManager already holds; otherwise it offers the persisted UUID and uses
     * it only if isSupportedFlag accepts it, else returns the empty or null stored value.
     */
    private static String getStoredUuid(Context context) {
        String storedValue = TdidManager.getUnsupportedId(context, StringConfig.uuidKey);
        if (StringUtils.isEmpty(storedValue)) {
            String uuid = getOrCreateUuid(context);
            if (TdidManager.isSupportedFlag(context, StringConfig.uuidKey, uuid)) {
                storedValue = uuid;
            }
        }

        return storedValue;
    }

    /**
     * Creates a random UUID once and persists it under the encrypted key "uuid", so every later
     * call and every fallback branch that uses it get the same value.
     */
    private static String getOrCreateUuid(Context context) {
        String key;
        try {
            key = StringCipher.encrypt("uuid");
        } catch (Exception e) {
            // If encryption throws, the plain key is used, which reads a different preference
            // entry than the encrypted one.
            key = "uuid";
        }

        String stored = TdidManager.readTdidPref(context, key);
        if (StringUtils.isEmpty(stored)) {
            stored = UUID.randomUUID().toString();
            TdidManager.saveTdidPref(context, key, stored);
        }

        return stored;
    }

    public static String getIdentifierByType(Context context, int flag) {
        return null;
    }

    public static String getDefaultIdentifier(Context context) {
        return getIdentifierByType(context, 0);
    }

    /**
     * The new-style cookie name is the base name with "_new" appended, which keeps the two cookie
     * ids in separate stored entries.
     */
    private static String getCookieName(Context context, boolean isNew) {
        try {
            String baseName = ".tcookieid_SkyEyeHRX";
            if (isNew) {
                baseName = baseName + "_new";
            }

            return baseName;
        } catch (Throwable e) {
            SkyLog.logError(e);
            return ".tcookieid_" + getTdid(context);
        }
    }

    // the leading digit tells which source the id was derived from
    private static String buildFallbackId(Context context) {
        String fallbackId = null;

        String path;
        try {
            // Sources are tried in order: OaidHelper.getOaid gives prefix "9", getTdid gives "4",
            // and the persisted UUID gives "6".
            path = getImeiBasedId(context);
            if (StringUtils.isEmpty(path)) {
                path = getDeviceIdBased(context);
            }

            if (StringUtils.isEmpty(path)) {
                path = "6" + StringUtils.encodeValue(getOrCreateUuid(context));
            }

            fallbackId = path;
        } catch (Throwable e) {
            // If anything throws, the fingerprint result ("7…" or "8…") loses its first character
            // and gets "2" instead, so "7ab12…" becomes "2ab12…".
            fallbackId = "2" + getFallbackInfo(context).substring(1);
            SkyLog.logError(e);
        }

        return fallbackId;
    }

    private static String getImeiBasedId(Context context) {
        String imei = OaidHelper.getOaid(context);
        // Accepted only when it is at least 16 characters long and passes isInvalidId, so a
        // detected device change also rejects it.
        if (!StringUtils.isEmpty(imei) && imei.length() >= 16 && !isInvalidId(imei)) {
            return "9" + StringUtils.encodeValue(imei);
        } else {
            return null;
        }
    }

    private static String getDeviceIdBased(Context context) {
        String deviceId = getTdid(context);
        // Same length and validity rules as getImeiBasedId, applied to the filtered tdid.
        if (!StringUtils.isEmpty(deviceId) && deviceId.length() >= 16 && !isInvalidId(deviceId)) {
            return "4" + StringUtils.encodeValue(deviceId);
        } else {
            return null;
        }
    }

    private static String getFallbackInfo(Context context) {
        return buildFingerprintInfo(context);
    }

    /**
     * Hashes two groups of device facts separately and joins the digests after a "7". If either
     * digest is empty or anything throws, the result is "8" followed by the encoded persisted
     * UUID.
     */
    private static String buildFingerprintInfo(Context context) {
        try {
            String android = SystemInfo.getAndroidVersion();
            String model = SystemInfo.getModelName();
            String screen = SystemInfo.getScreenResolution(context);
            long ram = SystemInfo.getMemoryInfo(context)[0];
            long[] memAll = SystemInfo.getStubMemoryArray();
            long rom = memAll[0];
            long scoreSum = memAll[2];
            String fingerprint = sanitizePipes(Build.FINGERPRINT);
            String sdkDouble = getSdkDoubleValue(context);
            StringBuilder rawBuilder = new StringBuilder();
            // The first group holds hardware and build facts; rom and scoreSum come from
            // getStubMemoryArray and are always 0.
            rawBuilder.append(android).append(model).append(screen).append(ram).append(rom).append(scoreSum).append(fingerprint).append(sdkDouble);
            String rawInfo = rawBuilder.toString();
            String operator = NetworkTypeInfo.getNetworkOperatorName(context);
            String netOperator = NetworkTypeInfo.getNetworkOperator(context);
            String timestamp = getTimestampTag(context);
            String country = SystemInfo.getCountry();
            String language = SystemInfo.getLanguage();
            String buildTime = Build.TIME + "";
            String serial = getSerialNumber();
            String unsupportedId = TdidManager.getUnsupportedId(context, StringConfig.uuidKey);
            StringBuilder unsupportedBuilder = new StringBuilder();
            // The second group adds operator, locale, boot timestamp, build time, the hex property
            // value and the unsupported id; nulls are appended as "null".
            unsupportedBuilder.append(operator).append(netOperator).append(timestamp).append(country).append(language).append(buildTime).append(serial).append(unsupportedId);
            String extraInfo = unsupportedBuilder.toString();
            String rawHash = StringUtils.digestValue(rawInfo);
            String extraHash = StringUtils.digestValue(extraInfo);
            if (!StringUtils.isEmpty(rawHash) && !StringUtils.isEmpty(extraHash)) {
                String combined = rawHash + extraHash;
                return "7" + combined;
            } else {
                return "8" + StringUtils.encodeValue(getOrCreateUuid(context));
            }
        } catch (Throwable e) {
            SkyLog.logError(e);
            return "8" + StringUtils.encodeValue(getOrCreateUuid(context));
        }
    }

    public static String getSerialNumber() {
        Object serial = null;

        try {
            // Invokes the static get(String) on HrxConstants.systemPropertiesClass through
            // reflection, with HrxConstants.hostnameProperty as the key; any failure leaves serial
            // null.
            Method method = ReflectionHelper.findMethodByClassName(HrxConstants.systemPropertiesClass, "get", new Class[]{String.class});
            serial = ReflectionHelper.invokeMethod(method, null, new Object[]{HrxConstants.hostnameProperty});
        } catch (Throwable ignored) {
        }

        // A null or empty value gives ""; otherwise the string's bytes in the platform default
        // charset are hex-encoded.
        return serial != null && serial.toString() != null && serial.toString().length() > 0 ? StringUtils.toHexString(serial.toString().getBytes()) : "";
    }

    private static String sanitizePipes(String str) {
        // Removes every "|" and every carriage return and line feed so the value cannot add fields
        // to the pipe-separated record.
        return StringUtils.isEmpty(str) ? "" : str.replaceAll("\\|", "").replaceAll("\r|\n|\r\n", "");
    }

    private static String getTimestampTag(Context context) {
        // Boot time is wall-clock time minus time since boot, reported in 10 ms units: now
        // 1,000,000,000 ms and 600,000 ms since boot give "SE_99940000". Small clock changes can
        // shift the value between calls.
        long systemBootTime = System.currentTimeMillis() - SystemClock.elapsedRealtime();
        return "SE_" + systemBootTime / 10L;
    }

    @Deprecated
    private static String buildLegacyId(Context context) {
        StringBuilder legacyBuilder = new StringBuilder();
        String defaultId = getDefaultIdentifier(context);
        String mac = getMacAddress(context);
        String tdid = getTdid(context);
        legacyBuilder.append(defaultId).append('-').append(mac).append('-').append(tdid);
        String legacyInfo = legacyBuilder.toString();
        return "3" + StringUtils.encodeValue(legacyInfo);
    }

    private static String getCachedFeature(Context context) {
        if (cachedFeature == null) {
        }

        return cachedFeature;
    }

    /**
     * Loads a class by decrypted name, constructs it with the Context, calls a decrypted
     * no-argument method and returns its Double as text. A missing class, constructor, instance or
     * method, or a null result, gives "".
     */
    private static String getSdkDoubleValue(Context context) {
        double value = 0.0D;

        try {
            Class<?> clazz = ReflectionHelper.loadClass(StringCipher.decrypt(StringConfig.sdkDoubleClassName));
            if (clazz == null) {
                return "";
            } else {
                Constructor<?> constructor = ReflectionHelper.findConstructor(clazz, new Class[]{Context.class});
                if (constructor == null) {
                    return "";
                } else {
                    Object instance = constructor.newInstance(context);
                    if (instance == null) {
                        return "";
                    } else {
                        Method method = ReflectionHelper.findMethod(clazz, StringCipher.decrypt(StringConfig.sdkDoubleMethodName));
                        if (method == null) {
                            return "";
                        } else {
                            Object result = ReflectionHelper.invokeMethod(method, instance, new Object[0]);
                            return result == null ? "" : ((Double)result).doubleValue() + "";
                        }
                    }
                }
            }
        } catch (Throwable ignored) {
            // Any throwable, including a result that is not a Double, yields "0.0" rather than "".
            return value + "";
        }
    }

    /**
     * Compares the encoded current model and first-install time with the values stored by
     * TdidManager.
     */
    private static boolean isDeviceChanged(Context context) {
        String deviceModel = SystemInfo.getModelName();
        String installTime = "" + PackageInfoCache.getInstance().getFirstInstallTime(context);
        String encodedModel = StringUtils.encodeValue(deviceModel);
        String encodedInstallTime = StringUtils.encodeValue(installTime);
        String storedModel = TdidManager.getModel(context);
        String storedInstallTime = TdidManager.getInstallTime(context);
        // If either stored value is missing, the current ones are saved and the device counts as
        // unchanged, so the first run never triggers regeneration.
        if (StringUtils.isEmpty(storedModel) || StringUtils.isEmpty(storedInstallTime)) {
            TdidManager.saveDeviceInfo(context);
            return false;
        }

        return !encodedModel.equals(storedModel) || !storedInstallTime.equals(encodedInstallTime);
    }
}
