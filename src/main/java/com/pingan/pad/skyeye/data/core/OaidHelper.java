/*
 * Resolves the device's OAID advertising identifier by checking Build.MANUFACTURER and running a
 * maker-specific lookup, with the platform advertising-ID service as the fallback for makers not
 * listed. getOaid runs the lookup on a short-lived worker thread and waits for it for at most 3200
 * ms. Only a non-empty result is cached, in a static field, so later calls return at once. Lookups
 * use reflection into system classes, content-provider queries or calls, global settings, or a
 * bound system service reached through the small IInterface wrappers at the end of the class.
 * Every bound lookup gets its binder from OaidServiceConnection.takeBinder, which blocks until the
 * connection callback delivers it, and always unbinds in a finally block.
 */
package com.pingan.pad.skyeye.data.core;

import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;
import android.provider.Settings;
import android.text.TextUtils;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class OaidHelper {
    /**
     * Process-wide cache that only getOaid sets, and only with a non-empty value. While it is null
     * or empty, every call runs a fresh lookup. All reads and writes happen inside the
     * synchronized getOaid.
     */
    private static String cachedOaid = null;

    /**
     * Returns the cached value, a freshly resolved one, or the empty string, never null. The
     * method is synchronized on the class, so concurrent callers queue behind one lookup, and each
     * uncached call can block its caller for up to 3200 ms.
     */
    public static synchronized String getOaid(Context context) {
        if (StringUtils.isNotEmpty(cachedOaid)) {
            return cachedOaid;
        }
        if (StringUtils.isNotEmpty(cachedOaid)) {
            return cachedOaid;
        }
        // The latch and the one-slot array pass the worker's result back to this thread. The array
        // is needed because an anonymous class can only capture effectively final locals.
        final CountDownLatch countDownLatch = new CountDownLatch(1);
        final String[] oaidResult = new String[1];
        // A new thread is started for each uncached call. If the wait below times out, the thread
        // keeps running, and its late result is never read because this call has already returned.
        new Thread(new Runnable() {
            @Override
            public void run() {
                oaidResult[0] = getOaidForDevice(context);
                countDownLatch.countDown();
            }
        }).start();

        try {
            // Bounded wait: if the lookup is still blocked, for example in takeBinder, which has
            // no timeout, this returns after 3200 ms with oaidResult[0] still null. The boolean
            // returned by await is ignored, because the emptiness test below covers both a timeout
            // and a failed lookup.
            countDownLatch.await(3200L, TimeUnit.MILLISECONDS);
        } catch (Throwable e) {
            SkyLog.logError(e);
        }

        // Only a non-empty result is cached, so a timeout or failure does not stick and the next
        // call tries again.
        if (StringUtils.isNotEmpty(oaidResult[0])) {
            cachedOaid = oaidResult[0];
            return cachedOaid;
        }

        // When no identifier was found, TdidManager.saveTdid is called with an empty string before
        // the empty result is returned.
        TdidManager.saveTdid(context, "");
        return "";
    }

    /**
     * Package-visible entry point called by the worker thread in getOaid; it only delegates to the
     * maker dispatch.
     */
    static String getOaidForDevice(Context context) {
        return getOaidByManufacturer(context);
    }

    /**
     * Returns the identifier or null. Any Throwable that a lookup lets escape, such as a
     * reflection or binder failure it does not catch itself, is swallowed here and becomes null.
     */
    private static String getOaidByManufacturer(Context context) {
        try {
            // An instance is needed because the per-maker lookups and most inner wrapper classes
            // are non-static.
            OaidHelper oaidHelper = new OaidHelper();
            // Upper-casing with a fixed locale makes the match against the ASCII case labels
            // independent of the device's default locale, so a lowercase maker string still
            // matches its uppercase label.
            String manufacturer = Build.MANUFACTURER.toUpperCase(Locale.CHINA);
            SkyLog.logQuiet("Mobile MANUFACTURER is : " + manufacturer);
            String oaid = null;
            // Several labels share one lookup, and two labels reuse another maker's lookup: ALPS
            // goes to getOaidFromMeizu and BLACKSHARK to getOaidFromXiaomi. Any maker string with
            // no label falls through to getOaidFromGoogle.
            switch (manufacturer) {
                case "ASUS":
                    oaid = oaidHelper.getOaidFromAsus(context);
                    break;
                case "XIAOMI":
                    oaid = oaidHelper.getOaidFromXiaomi(context);
                    break;
                case "MEIZU":
                    oaid = oaidHelper.getOaidFromMeizu(context);
                    break;
                case "NUBIA":
                    oaid = oaidHelper.getOaidFromNubia(context);
                    break;
                case "ZTE":
                case "SSUI":
                    oaid = oaidHelper.getOaidFromZte(context);
                    break;
                case "OPPO":
                case "ONEPLUS":
                case "REALME":
                    oaid = oaidHelper.getOaidFromOppo(context);
                    break;
                case "VIVO":
                    oaid = oaidHelper.getOaidFromVivo(context);
                    break;
                case "SAMSUNG":
                    oaid = oaidHelper.getOaidFromSamsung(context);
                    break;
                case "LENOVO":
                case "MOTOROLA":
                    oaid = oaidHelper.getOaidFromLenovo(context);
                    break;
                case "HUAWEI":
                case "HONOR":
                    oaid = oaidHelper.getOaidFromHuawei(context);
                    break;
                case "COOLPAD":
                    oaid = oaidHelper.getOaidFromCoolpad(context);
                    break;
                case "PRIZE":
                    oaid = oaidHelper.getOaidFromKeyguard(context);
                    break;
                case "FREEMEOS":
                    oaid = oaidHelper.getOaidFromFreeme(context);
                    break;
                case "ALPS":
                    oaid = oaidHelper.getOaidFromMeizu(context);
                    break;

                case "BLACKSHARK":
                    oaid = oaidHelper.getOaidFromXiaomi(context);
                    break;
                default:
                    oaid = oaidHelper.getOaidFromGoogle(context);
                    break;
            }

            return oaid;
        } catch (Throwable e) {
        }

        return null;
    }

    /**
     * Binds the device-ID service and asks it for an identifier keyed by this app's package name.
     * An empty package name returns null before any bind is tried.
     */
    private String getOaidFromCoolpad(Context context) {
        String packageName = context.getPackageName();
        if (StringUtils.isEmpty(packageName)) {
            return null;
        }
        Intent intent = new Intent();
        ComponentName componentName = new ComponentName("com.coolpad.deviceidsupport", "com.coolpad.deviceidsupport.DeviceIdService");
        intent.setComponent(componentName);
        OaidServiceConnection oaidConn = new OaidServiceConnection();
        try {
            // A false return means the service could not be bound. The finally block still calls
            // unbind, and unbind swallows any error from that call.
            if (!context.bindService(intent, oaidConn, Context.BIND_AUTO_CREATE)) {
                return null;
            }
            // takeBinder blocks until onServiceConnected delivers the binder. Connection callbacks
            // arrive on the main thread, so this call must not run there; here it runs on
            // getOaid's worker thread.
            CoolpadDeviceIdManager coolpadDeviceIdManager = new CoolpadDeviceIdManager(oaidConn.takeBinder());
            return coolpadDeviceIdManager.getIdentifier(packageName);
        } catch (Throwable e) {
            SkyLog.logError(e);
        } finally {
            unbind(context, oaidConn);
        }
        return null;
    }

    /**
     * Unbinding is best effort. unbindService throws IllegalArgumentException for a connection
     * that was never registered, and every Throwable is discarded, so a failed bind or unbind
     * never replaces the lookup's result.
     */
    private void unbind(Context context, OaidServiceConnection oaidConn) {
        if (context != null) {
            try {
                context.unbindService(oaidConn);
            } catch (Throwable th) {
            }
        }
    }

    /**
     * Calls a hidden no-argument obtainOaid method on the KeyguardManager system service by
     * reflection. If the method is absent, getDeclaredMethod throws NoSuchMethodException, which
     * the catch logs and turns into null.
     */
    private String getOaidFromKeyguard(Context context) {
        try {
            KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
            if (keyguardManager == null) {
                return null;
            }
            Method declaredMethod = keyguardManager.getClass().getDeclaredMethod("obtainOaid", new Class[0]);
            if (declaredMethod == null) {
                return null;
            }
            Object invoke = declaredMethod.invoke(keyguardManager, new Object[0]);
            return invoke == null ? null : (String) invoke;
        } catch (Throwable e) {
            SkyLog.logError(e);
        }
        return null;
    }

    /**
     * Queries a content provider and reads the value column of the first row. A null cursor or a
     * missing column gives null, and the cursor is closed in finally on every path.
     */
    private String getOaidFromMeizu(Context context) {
        Cursor cursor = null;
        try {
            ContentResolver contentResolver = context.getContentResolver();
            String[] projection = new String[]{"oaid"};
            Uri parse = Uri.parse("content://com.meizu.flyme.openidsdk/");
            cursor = contentResolver.query(parse, null, null, projection, null);
            if (cursor == null) {
                return null;
            }
            // The result of moveToFirst is not checked. On an empty cursor getString throws, and
            // the catch turns that into null.
            cursor.moveToFirst();
            int columnIndex = cursor.getColumnIndex("value");
            if (columnIndex < 0) {
                return null;
            }
            return cursor.getString(columnIndex);
        } catch (Throwable e) {
            SkyLog.logError(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Calls the provider method getOAID and accepts the reply only when the returned Bundle has
     * code 0. A missing code reads as -1 and is rejected. A reply with code 0 but no id returns
     * the empty string.
     */
    private String getOaidFromNubia(Context context) {
        Bundle bundle = null;
        Uri parse = Uri.parse("content://cn.nubia.identity/identity");
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                // From API 17 an unstable client is used, so the death of the provider's process
                // does not take this process down with it. Older releases go through
                // ContentResolver.call directly.
                ContentProviderClient acquireUnstableContentProviderClient = context.getContentResolver().acquireUnstableContentProviderClient(parse);
                if (acquireUnstableContentProviderClient != null) {
                    bundle = acquireUnstableContentProviderClient.call("getOAID", null, null);
                    // ContentProviderClient.close exists only from API 24; earlier levels have to
                    // call release instead.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        acquireUnstableContentProviderClient.close();
                    } else {
                        acquireUnstableContentProviderClient.release();
                    }
                }
            } else {
                bundle = context.getContentResolver().call(parse, "getOAID", null, null);
            }
            if (bundle == null || bundle.getInt("code", -1) != 0) {
                return null;
            }
            return bundle.getString("id", "");
        } catch (Throwable e) {
            SkyLog.logError(e);
        }
        return null;
    }

    /**
     * Binds the device-ID service and reads one string; a failed bind or any error leaves oaid
     * null. The inner catch logs wrapper failures, while the outer catch silently drops errors
     * from building the intent or binding.
     */
    private String getOaidFromSamsung(Context context) {
        String oaid = null;
        try {
            Intent intent = new Intent();
            intent.setClassName("com.samsung.android.deviceidservice",
                    "com.samsung.android.deviceidservice.DeviceIdService");
            OaidServiceConnection conn = new OaidServiceConnection();
            if (context.bindService(intent, conn, Context.BIND_AUTO_CREATE)) {
                try {
                    SamsungDeviceIdService id = new SamsungDeviceIdService(conn.takeBinder());
                    oaid = id.getOaid();
                } catch (Throwable e) {
                    SkyLog.logError(e);
                } finally {
                    unbind(context, conn);
                }
            }
        } catch (Throwable ignore) {
        }
        return oaid;
    }

    /**
     * Same bind-and-read flow, but the service is asked isSupported first. The early return of
     * null inside the try still runs the finally block, so the connection is unbound.
     */
    private String getOaidFromLenovo(Context context) {
        String oaid = null;
        try {
            Intent intent = new Intent();
            intent.setClassName("com.zui.deviceidservice", "com.zui.deviceidservice.DeviceidService");
            OaidServiceConnection conn = new OaidServiceConnection();
            if (context.bindService(intent, conn, Context.BIND_AUTO_CREATE)) {
                try {
                    ZuiDeviceIdInterface id = new ZuiDeviceIdInterface(conn.takeBinder());
                    if (!id.isSupported()) {
                        return null;
                    }
                    oaid = id.getOaid();
                } catch (Throwable e) {
                    SkyLog.logError(e);
                } finally {
                    unbind(context, conn);
                }
            }
        } catch (Throwable ignore) {
        }
        return oaid;
    }

    /**
     * Copies an intent that has only an action and adds an explicit component, so the bind carries
     * both the action and the target. After that it follows the same isSupported-then-getOaid flow
     * as getOaidFromLenovo.
     */
    private String getOaidFromAsus(Context context) {
        String oaid = null;
        try {
            Intent intent = new Intent("com.asus.msa.action.ACCESS_DID");
            ComponentName componentName = new ComponentName("com.asus.msa.SupplementaryDID",
                    "com.asus.msa.SupplementaryDID.SupplementaryDIDService");
            Intent intent2 = new Intent(intent);
            intent2.setComponent(componentName);
            OaidServiceConnection conn = new OaidServiceConnection();
            if (context.bindService(intent2, conn, Context.BIND_AUTO_CREATE)) {
                try {
                    AsusDidInterface did = new AsusDidInterface(conn.takeBinder());
                    if (!did.isSupported()) {
                        return null;
                    }
                    oaid = did.getOaid();
                } catch (Throwable e) {
                    SkyLog.logError(e);
                } finally {
                    unbind(context, conn);
                }
            }
        } catch (Throwable ignore) {
        }
        return oaid;
    }

    private String getOaidFromOppo(Context context) {
        String oaid = null;
        try {
            // getPackageInfo throws NameNotFoundException when the package is absent; the outer
            // catch logs it and oaid stays null. An installed package also needs a versionCode of
            // at least 1.
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo("com.heytap.openid", 0);
            if (packageInfo == null || packageInfo.versionCode < 1) {
                return null;
            }
            Intent intent = new Intent();
            intent.setComponent(new ComponentName("com.heytap.openid", "com.heytap.openid.IdentifyService"));
            intent.setAction("action.com.heytap.openid.OPEN_ID_SERVICE");
            OaidServiceConnection conn = new OaidServiceConnection();
            if (context.bindService(intent, conn, Context.BIND_AUTO_CREATE)) {
                try {
                    HeytapOpenIdInterface open = new HeytapOpenIdInterface(conn.takeBinder());
                    // The request carries the caller's package name, the SHA-1 hex of its first
                    // signing certificate from getAppSignatureHash, and the key "OUID". getOuid
                    // returns null on any binder error.
                    oaid = open.getOuid(context.getPackageName(), this.getAppSignatureHash(context), "OUID");
                } catch (Throwable e) {
                    SkyLog.logError(e);
                } finally {
                    unbind(context, conn);
                }
            }
        } catch (Throwable e) {
            SkyLog.logError(e);
        }
        return oaid;
    }

    /**
     * Needs API 28 and a system property read by reflection through the hidden
     * SystemProperties.get(key, default). Only the exact value "1" enables the provider query. The
     * default "unknown", any other value, or a reflection failure leaves supported false.
     */
    private String getOaidFromVivo(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return null;
        }

        String oaid = null;
        boolean supported = false;
        try {
            String key = "persist.sys.identifierid.supported";
            Class<?> clazz = Class.forName("android.os.SystemProperties");
            Method getMethod = clazz.getMethod("get", String.class, String.class);
            // get is a static method, so invoke ignores the receiver and the Class object passed
            // here has no effect.
            String res = (String) getMethod.invoke(clazz, key, "unknown");
            if ("1".equals(res)) {
                supported = true;
            }
        } catch (Throwable e) {
            SkyLog.logError(e);
        }

        if (supported) {
            Cursor cursor = null;
            try {
                Uri uri = Uri.parse("content://com.vivo.vms.IdProvider/IdentifierId/OAID");
                cursor = context.getContentResolver().query(uri, null, null, null, null);
                if (cursor != null && cursor.moveToNext()) {
                    int index = cursor.getColumnIndex("value");
                    oaid = cursor.getString(index);
                }
            } catch (Throwable e) {
                SkyLog.logError(e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return oaid;
    }

    /**
     * Fallback for makers with no case label: binds the advertising-ID service by action and
     * package and returns its string. Unlike the other bound lookups, wrapper errors are not
     * caught inside. They pass through the finally unbind to the outer catch, which logs them and
     * returns null.
     */
    protected String getOaidFromGoogle(Context context) {
        try {
            OaidServiceConnection conn = new OaidServiceConnection();
            Intent intent = new Intent("com.google.android.gms.ads.identifier.service.START");
            intent.setPackage("com.google.android.gms");
            if (context.bindService(intent, conn, Context.BIND_AUTO_CREATE)) {
                try {
                    GoogleAdIdService id = new GoogleAdIdService(conn.takeBinder());
                    return id.getAdvertisingId();
                } finally {
                    unbind(context, conn);
                }
            }
        } catch (Throwable e) {
            SkyLog.logError(e);
        }
        return null;
    }

    /**
     * Tries two sources in order: global settings first, on API 24 and above, then a bound service
     * in the package chosen by getHuaweiServicePackage.
     */
    private String getOaidFromHuawei(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                String key1 = "pps_oaid";
                String key2 = "pps_track_limit";
                String value1 = Settings.Global.getString(context.getContentResolver(), key1);
                String value2 = Settings.Global.getString(context.getContentResolver(), key2);
                // The stored setting is returned only when both settings are non-empty. Otherwise
                // control falls through to the service bind.
                if (!TextUtils.isEmpty(value1) && !TextUtils.isEmpty(value2)) {
                    return value1;
                }
            } catch (Throwable e) {
                SkyLog.logError(e);
            }
        }

        try {
            Intent intent = new Intent("com.uodis.opendevice.OPENIDS_SERVICE");
            intent.setPackage(getHuaweiServicePackage(context));
            OaidServiceConnection conn = new OaidServiceConnection();
            if (context.bindService(intent, conn, Context.BIND_AUTO_CREATE)) {
                try {
                    OpenDeviceIdInterface openOaid = new OpenDeviceIdInterface(conn.takeBinder());
                    if (openOaid.isSupported()) {
                        return null;
                    }
                    return openOaid.getOaid();
                } catch (Throwable e) {
                    SkyLog.logError(e);
                } finally {
                    unbind(context, conn);
                }
            }
        } catch (Throwable e) {
            SkyLog.logError(e);
        }
        return null;
    }

    /**
     * Creates a system implementation class by reflection and calls its getOAID(Context). If the
     * class is absent, Class.forName throws ClassNotFoundException, and the catch logs it and
     * returns null.
     */
    private String getOaidFromXiaomi(Context context) {
        try {
            Class<?> clazz = Class.forName("com.android.id.impl.IdProviderImpl");
            if (clazz == null) {
                return null;
            }
            Object oaidManager = clazz.newInstance();
            Method getOaidMethod = clazz.getMethod("getOAID", Context.class);
            if (getOaidMethod == null) {
                return null;
            }
            Object oaidObj = getOaidMethod.invoke(oaidManager, context);
            if (oaidObj == null) {
                return null;
            }
            // toString is used instead of a cast, so any non-null result type is accepted.
            return oaidObj.toString();
        } catch (Throwable e) {
            SkyLog.logError(e);
        }
        return null;
    }

    /**
     * Returns the lowercase hex SHA-1 of this app's first signing certificate. It returns "" for
     * an empty package name or on any exception, and null when the package info, signatures,
     * certificate bytes or digest are missing.
     */
    private String getAppSignatureHash(Context context) {
        String packageName = context.getPackageName();
        if (TextUtils.isEmpty(packageName)) {
            return "";
        }
        PackageManager pm = context.getPackageManager();
        String hashString = "";

        try {
            // GET_SIGNATURES fills the signatures array. Only element 0 is hashed, so with several
            // signers only the first one counts.
            PackageInfo packageInfo = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            if (packageInfo == null) {
                return null;
            }
            Signature[] signatures = packageInfo.signatures;
            if (signatures == null || signatures.length == 0) {
                return null;
            }
            Signature signature = signatures[0];
            if (signature == null) {
                return null;
            }
            byte[] signatureByte = signature.toByteArray();
            if (signatureByte == null || signatureByte.length == 0) {
                return null;
            }

            // MessageDigest.getInstance throws NoSuchAlgorithmException when the algorithm is
            // unavailable; the catch logs it and the method returns "".
            MessageDigest md = MessageDigest.getInstance("SHA1");
            if (md == null) {
                return null;
            }
            byte[] sha1 = md.digest(signatureByte);
            if (sha1 == null || sha1.length == 0) {
                return null;
            }
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < sha1.length; i++) {
                // OR-ing with 256 forces a three-digit hex string, so the two-character slice
                // keeps leading zeros, and & 255 first undoes sign extension. Byte 0x0A gives 10 |
                // 256 = 266, hex "10a", slice "0a". Byte -1 gives 255 | 256 = 511, hex "1ff",
                // slice "ff". A 20-byte digest yields 40 characters.
                String strHex = Integer.toHexString(sha1[i] & 255 | 256);
                builder.append(strHex.substring(1, 3));
            }

            hashString = builder.toString();
        } catch (Throwable e) {
            SkyLog.logError(e);
        }

        return hashString;
    }


    /**
     * Binds the supplier service only after confirming its package is installed, so no bind is
     * tried when the package is absent. The transaction's reply string becomes the identifier.
     */
    private String getOaidFromFreeme(Context context) {
        String oaid = null;
        try {
            if (isPackageInstalled(context, "com.android.creator")) {
                Intent intent = new Intent("android.service.action.msa");
                intent.setPackage("com.android.creator");
                OaidServiceConnection conn = new OaidServiceConnection();
                if (context.bindService(intent, conn, Context.BIND_AUTO_CREATE)) {
                    try {
                        CreatorIdsSupplier supplier = new CreatorIdsSupplier(conn.takeBinder());
                        oaid = supplier.getSupplierId();
                    } catch (Throwable e) {
                        SkyLog.logError(e);
                    } finally {
                        unbind(context, conn);
                    }
                }
            }
        } catch (Throwable ignore) {
        }
        return oaid;
    }

    /**
     * getPackageInfo throws NameNotFoundException for a missing package, so a package that is
     * simply absent is logged as an error here before false is returned.
     */
    private static boolean isPackageInstalled(Context context, String packageName) {
        PackageInfo packageInfo = null;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
        } catch (Throwable th) {
            SkyLog.logError(th);
        }
        return packageInfo != null;
    }

    /**
     * Builds a hidden manager class through its Context constructor, forced accessible, then calls
     * its getOAID(Context) with the application context. A missing class, constructor or method
     * surfaces as an exception, which the catch logs and turns into null.
     */
    private String getOaidFromZte(Context context) {
        try {
            Class<?> idProviderStubCls = Class.forName("android.app.ZteDeviceIdentifyManager");
            if (idProviderStubCls == null) {
                return null;
            }
            Constructor<?> constructor = idProviderStubCls.getDeclaredConstructor(Context.class);
            if (constructor == null) {
                return null;
            }
            constructor.setAccessible(true);
            Object idProviderImpl = constructor.newInstance(context.getApplicationContext());
            if (idProviderImpl == null) {
                return null;
            }
            Method method = idProviderStubCls.getDeclaredMethod("getOAID", Context.class);
            if (method == null) {
                return null;
            }
            method.setAccessible(true);
            Object result = method.invoke(idProviderImpl, context.getApplicationContext());
            return result == null ? null : (String) result;
        } catch (Throwable e) {
            SkyLog.logError(e);
        }
        return null;
    }

    /**
     * Picks the first installed package of three candidates, checked in a fixed order. If none is
     * installed it still returns the first candidate, so the bind is attempted against it and
     * fails.
     */
    private static String getHuaweiServicePackage(Context context) {
        return hasPackageInfo(context, "com.huawei.hwid") ? "com.huawei.hwid" : (hasPackageInfo(context, "com.huawei.hms") ? "com.huawei.hms" : (hasPackageInfo(context, "com.huawei.hwid.tv") ? "com.huawei.hwid.tv" : "com.huawei.hwid"));
    }

    private static boolean hasPackageInfo(Context context, String pkgName) {
        return getPackageInfoOrNull(context, pkgName) != null;
    }

    /**
     * Returns null for an empty name, a null context, a null PackageManager or any lookup failure,
     * and logs nothing, unlike isPackageInstalled.
     */
    private static PackageInfo getPackageInfoOrNull(Context context, String pkgName) {
        PackageInfo packageInfo = null;
        if (!(TextUtils.isEmpty(pkgName) || context == null)) {
            try {
                PackageManager pm = context.getPackageManager();
                if (pm == null) {
                    return null;
                }
                packageInfo = pm.getPackageInfo(pkgName, PackageManager.GET_META_DATA);
            } catch (Throwable th) {
            }
        }
        return packageInfo;
    }

    /**
     * Passes the binder from the connection callback to the thread waiting in takeBinder. The
     * queue holds at most one binder, and takeBinder succeeds at most once per instance, so each
     * lookup creates a new connection.
     */
    class OaidServiceConnection implements ServiceConnection {

        private final LinkedBlockingQueue<IBinder> binderQueue = new LinkedBlockingQueue(1);
        boolean used = false;

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            try {
                // If the put is interrupted, the binder is dropped without notice and a waiting
                // takeBinder keeps blocking.
                this.binderQueue.put(service);
            } catch (InterruptedException interruptedException) {
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }

        /**
         * Blocks with no timeout until a binder arrives. A second call on the same instance throws
         * IllegalStateException. Interruption or that state error is rethrown unwrapped through
         * rethrow, so callers see the original exception type.
         */
        public IBinder takeBinder() {
            try {
                if (this.used) {
                    throw new IllegalStateException();
                }
                this.used = true;
                return this.binderQueue.take();
            } catch (Throwable e) {
                // The throw keyword gives the compiler a terminating statement; rethrow itself
                // never returns normally.
                throw rethrow(e);
            }
        }

        // Rethrows any throwable, checked ones included, without wrapping it.
        @SuppressWarnings("unchecked")
        private <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

    /**
     * Each wrapper follows the same binder protocol. It writes the interface token, transacts with
     * a fixed code, and calls readException to rethrow any remote exception before reading the
     * reply. Both parcels are recycled in finally, even on failure.
     */
    class AsusDidInterface implements IInterface {
        private IBinder binder;

        AsusDidInterface(IBinder service) {
            this.binder = service;
        }

        public IBinder asBinder() {
            return this.binder;
        }

        /**
         * Any non-zero int in the reply counts as supported.
         */
        public boolean isSupported() throws RemoteException {
            boolean res = false;
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                String name = "com.asus.msa.SupplementaryDID.IDidAidlInterface";
                data.writeInterfaceToken(name);
                this.binder.transact(1, data, reply, 0);
                reply.readException();
                if (0 != reply.readInt()) {
                    res = true;
                }
                return res;
            } finally {
                reply.recycle();
                data.recycle();
            }
        }

        public String getOaid() throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                String name = "com.asus.msa.SupplementaryDID.IDidAidlInterface";
                data.writeInterfaceToken(name);
                this.binder.transact(3, data, reply, 0);
                reply.readException();
                return reply.readString();
            } finally {
                reply.recycle();
                data.recycle();
            }
        }
    }

    /**
     * getIdentifier writes the package name after the token as its only argument, catches every
     * error and returns null instead of throwing.
     */
    public static class CoolpadDeviceIdManager implements IInterface {

        private final IBinder binder;

        public CoolpadDeviceIdManager(IBinder binder) {
            this.binder = binder;
        }

        public String getIdentifier(String pkgName) {
            String str = null;
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                data.writeInterfaceToken("com.coolpad.deviceidsupport.IDeviceIdManager");
                data.writeString(pkgName);
                this.binder.transact(2, data, reply, 0);
                reply.readException();
                str = reply.readString();
                return str;
            } catch (Throwable e) {
                SkyLog.logError(e);
                return null;
            } finally {
                reply.recycle();
                data.recycle();
            }
        }

        @Override
        public IBinder asBinder() {
            return null;
        }
    }

    /**
     * getAdvertisingId lets binder and remote exceptions escape, so getOaidFromGoogle depends on
     * its own outer catch for them.
     */
    static final class GoogleAdIdService implements IInterface {
        private IBinder binder;

        public GoogleAdIdService(IBinder pBinder) {
            this.binder = pBinder;
        }

        public IBinder asBinder() {
            return this.binder;
        }

        public String getAdvertisingId() throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                String name = "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService";
                data.writeInterfaceToken(name);
                this.binder.transact(1, data, reply, 0);
                reply.readException();
                return reply.readString();
            } finally {
                reply.recycle();
                data.recycle();
            }
        }
    }


    /**
     * Two calls use the same token with different transaction codes. getOaidFromLenovo calls
     * isSupported first and calls getOaid only when it returns true.
     */
    class ZuiDeviceIdInterface implements IInterface{
        private IBinder binder;


        ZuiDeviceIdInterface(IBinder service) {
            this.binder = service;
        }

        public IBinder asBinder() {
            return this.binder;
        }

        public String getOaid() throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                data.writeInterfaceToken("com.zui.deviceidservice.IDeviceidInterface");
                this.binder.transact(1, data, reply, 0);
                reply.readException();
                return reply.readString();
            } finally {
                reply.recycle();
                data.recycle();
            }
        }


        public boolean isSupported() throws RemoteException {
            boolean res = false;
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                String name = "com.zui.deviceidservice.IDeviceidInterface";
                data.writeInterfaceToken(name);
                this.binder.transact(3, data, reply, 0);
                reply.readException();
                if (0 != reply.readInt()) {
                    res = true;
                }
                return res;
            } finally {
                reply.recycle();
                data.recycle();
            }
        }
    }

    /**
     * getOaid logs any failure and returns null instead of throwing, so the caller's catch block
     * is not reached for binder errors.
     */
    class SamsungDeviceIdService implements IInterface {
        private final IBinder binder;

        SamsungDeviceIdService(IBinder iBinder) {
            this.binder = iBinder;
        }

        public String getOaid() {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                String name = "com.samsung.android.deviceidservice.IDeviceIdService";
                data.writeInterfaceToken(name);
                this.binder.transact(1, data, reply, 0);
                reply.readException();
                return reply.readString();
            } catch (Throwable e) {
                SkyLog.logError(e);
                return null;
            } finally {
                reply.recycle();
                data.recycle();
            }
        }

        public IBinder asBinder() {
            return null;
        }
    }

    /**
     * The private constructor is still reachable from the enclosing class, which is the only place
     * an instance is created.
     */
    class OpenDeviceIdInterface implements IInterface {
        private IBinder binder;

        private OpenDeviceIdInterface(IBinder service) {
            this.binder = service;
        }

        public IBinder asBinder() {
            return this.binder;
        }

        public String getOaid() throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                String name = "com.uodis.opendevice.aidl.OpenDeviceIdentifierService";
                data.writeInterfaceToken(name);
                this.binder.transact(1, data, reply, 0);
                reply.readException();
                return reply.readString();
            } finally {
                reply.recycle();
                data.recycle();
            }
        }

        public boolean isSupported() throws RemoteException {
            boolean res = false;
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                String name = "com.uodis.opendevice.aidl.OpenDeviceIdentifierService";
                data.writeInterfaceToken(name);
                this.binder.transact(2, data, reply, 0);
                reply.readException();
                if (0 != reply.readInt()) {
                    res = true;
                }
                return res;
            } finally {
                reply.recycle();
                data.recycle();
            }
        }
    }

    /**
     * Static nested class, so it needs no OaidHelper instance. getSupplierId swallows every error
     * without logging and returns null.
     */
    public static final class CreatorIdsSupplier implements IInterface {
        private IBinder binder;

        public CreatorIdsSupplier(IBinder binder) {
            this.binder = binder;
        }

        public String getSupplierId() {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                String name = "com.android.creator.IdsSupplier";
                data.writeInterfaceToken(name);
                this.binder.transact(1 + 2, data, reply, 0);
                reply.readException();
                return reply.readString();
            } catch (Throwable th) {
                return null;
            } finally {
                reply.recycle();
                data.recycle();
            }
        }

        public IBinder asBinder() {
            return this.binder;
        }
    }

    /**
     * getOuid writes three strings after the token in a fixed order. A parcel is read back in the
     * order it was written, so changing the order of the writes changes what the service receives.
     */
    class HeytapOpenIdInterface implements IInterface {
        private IBinder binder;

        HeytapOpenIdInterface(IBinder service) {
            this.binder = service;
        }

        public IBinder asBinder() {
            return this.binder;
        }

        public String getOuid(String packageName, String signature, String key) {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                data.writeInterfaceToken("com.heytap.openid.IOpenID");
                data.writeString(packageName);
                data.writeString(signature);
                data.writeString(key);
                this.binder.transact(1, data, reply, 0);
                reply.readException();
                return reply.readString();
            } catch (Throwable th) {
                return null;
            } finally {
                reply.recycle();
                data.recycle();
            }
        }
    }
}
