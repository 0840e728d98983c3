/*
 * Shared helpers: text checks, the API level, permissions, the one background thread that carries
 * the SDK's calls in order, digests and the byte and text forms the SDK stores and sends.
 */
package com.pingan.pad.skyeye.data.core;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.security.MessageDigest;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class StringUtils {
    public static String logTag = "SkyEyeHRXLog";

    /**
     * Set by HrxAnalytics once more than a day has passed since the first start.
     */
    public static boolean firstDayFlag = false;

    /**
     * Lets DeviceIdentifier.getMacAddress report a value.
     */
    public static boolean enabled = false;

    /**
     * One thread, so the tasks run in the order they were handed in.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "SkyEyeHRXWorkThread");
            thread.setDaemon(true);
            return thread;
        }
    });

    public static boolean isEmpty(String value) {
        return value == null || value.length() == 0;
    }

    public static boolean isNotEmpty(String value) {
        return !isEmpty(value);
    }

    public static boolean isTestMode() {
        return BuildConfig.testEnv;
    }

    public static boolean isApiLevelAtLeast(int level) {
        return Build.VERSION.SDK_INT >= level;
    }

    public static boolean hasPermission(Context context, String permission) {
        try {
            return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
        } catch (Throwable e) {
            SkyLog.logError(e);
            return false;
        }
    }

    public static void execute(Runnable runnable) {
        executor.execute(runnable);
    }

    /**
     * The asset's text without surrounding white space, or null when there is no such asset.
     */
    public static String readAssetText(Context context, String name) {
        InputStream input = null;
        try {
            input = context.getAssets().open(name);
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int count;
            while ((count = input.read(buffer)) != -1) {
                output.write(buffer, 0, count);
            }
            return output.toString("UTF-8").trim();
        } catch (Throwable e) {
            return null;
        } finally {
            IoUtils.closeQuietly(input);
        }
    }

    /**
     * MD5 as 32 lowercase hex characters; null stays null.
     */
    public static String encodeValue(String value) {
        if (value == null) {
            return null;
        }
        try {
            return toHexString(MessageDigest.getInstance("MD5").digest(value.getBytes("UTF-8")));
        } catch (Throwable e) {
            SkyLog.logError(e);
            return null;
        }
    }

    /**
     * The middle 16 hex characters of encodeValue.
     */
    public static String digestValue(String value) {
        String encoded = encodeValue(value);
        return encoded == null ? null : encoded.substring(8, 24);
    }

    /**
     * The preference key under which a value for the host is kept.
     */
    public static String toKey(String host) {
        return encodeValue(host);
    }

    /**
     * A short hash code of the text, in hex.
     */
    public static String hash(String value) {
        return value == null ? "" : Integer.toHexString(value.hashCode());
    }

    public static String toHexString(byte[] bytes) {
        StringBuilder builder = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            builder.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        }
        return builder.toString();
    }

    /**
     * XORs each byte with the key's UTF-8 bytes in turn, so applying it twice gives the input back.
     */
    public static byte[] xorBytes(byte[] data, String key) throws Exception {
        if (data == null || isEmpty(key)) {
            return data;
        }
        byte[] keyBytes = key.getBytes("UTF-8");
        byte[] result = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            result[i] = (byte) (data[i] ^ keyBytes[i % keyBytes.length]);
        }
        return result;
    }

    /**
     * The upload body as sent; without a key the bytes pass unchanged.
     */
    public static byte[] encode(byte[] data, String key) throws Exception {
        return xorBytes(data, key);
    }

    /**
     * The text as given: the upload hosts and their key are hidden strings, and this build decodes
     * none of them, so a host app sets both host arrays in plain form.
     */
    public static String decode(String value, String key) throws Exception {
        return value;
    }

    /**
     * Parameter text as the database keeps it.
     */
    public static String obfuscate(String value) {
        return StringCipher.encrypt(value);
    }

    /**
     * Event ids, labels and page names are stored and sent as they are.
     */
    public static String encodeString(String value) {
        return value;
    }

    /**
     * Replaces the object held in the static field of the class with a proxy of the named
     * interface that tells the listener of every call before and after passing it on.
     */
    public static void installInvocationProxy(Class<?> holderClass, final InvocationListener listener, String fieldName,
                                              String interfaceName) throws Exception {
        Field field = holderClass.getDeclaredField(fieldName);
        field.setAccessible(true);
        final Object target = field.get(null);
        Class<?> type = Class.forName(interfaceName);
        Object proxy = Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                listener.onInvoke(target, method, args);
                Object result = method.invoke(target, args);
                listener.onInvokeResult(target, method, args, result);
                return result;
            }
        });
        field.set(null, proxy);
    }

    /**
     * Nothing to prepare in this build: DataSubmitter reads the hosts and keys in StringConfig as
     * they stand.
     */
    public static void init() {
    }
}
