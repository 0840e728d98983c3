/*
 * Reads device facts from Build, Locale, system services and files under /proc and /sys. Most
 * methods return empty strings, zeros or null instead of throwing, so callers can concatenate
 * results without checks. getModelName turns the Build model, manufacturer and brand into a
 * "vendor:model" string through buildModelString and normalizeModel. getMemoryInfo asks
 * ActivityManager on newer SDKs and otherwise parses the first four lines of /proc/meminfo with
 * parseFirstInt. readFileText and getSystemProperty serve the remaining file and property lookups.
 */
package com.pingan.pad.skyeye.data.core;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SystemInfo {
    /**
     * Optional leading whitespace followed by digits; getBatteryFullCapacity uses group 0, which
     * includes that whitespace.
     */
    private static final Pattern leadingNumberPattern = Pattern.compile("\\s*([0-9]+)");
    private static final Pattern digitsPattern = Pattern.compile("([0-9]+)");

    public static String getAndroidVersion() {
        // A "+" rather than a space separates the prefix from the release string.
        return "Android+" + Build.VERSION.RELEASE;
    }

    public static String getManufacturer() {
        return Build.MANUFACTURER.trim();
    }

    public static String getModelName() {
        try {
            String model = Build.MODEL.trim();
            String manufacturer = Build.MANUFACTURER.trim();
            String brand = Build.BRAND.trim();
            return buildModelString(model, manufacturer, brand);
        } catch (Throwable e) {
            SkyLog.logError(e);
            return "";
        }
    }

    /**
     * Examples: manufacturer "Acme" with model "X1" gives "Acme:X1"; model "Acme-X1" gives
     * "Acme:X1", since the vendor prefix is split off and the "-" dropped; a generic manufacturer
     * and brand with model "X1" give "X1".
     */
    public static String buildModelString(String modelName, String manufacturer, String brand) {
        try {
            String normalizedModel = normalizeModel(manufacturer, modelName);
            // The brand is tried only when the manufacturer gives nothing, and TextUtils.isEmpty
            // treats null as empty.
            if (TextUtils.isEmpty(normalizedModel)) {
                normalizedModel = normalizeModel(brand, modelName);
            }

            if (normalizedModel == null) {
                if (StringUtils.isEmpty(modelName)) {
                    return "";
                } else {
                    String modelLower = modelName.toLowerCase(Locale.CHINA);
                    if (!StringUtils.isEmpty(manufacturer) || !StringUtils.isEmpty(brand)) {
                        String manufacturerLower;
                        if (StringUtils.isEmpty(manufacturer)) {
                            manufacturerLower = brand.toLowerCase(Locale.CHINA);
                        } else {
                            manufacturerLower = manufacturer.toLowerCase(Locale.CHINA);
                        }

                        // split a model name that repeats the vendor into "vendor:model"
                        if (modelLower.startsWith(manufacturerLower)) {
                            // The prefix keeps the model's original case, but its length comes
                            // from the lowercased vendor name.
                            int length = manufacturerLower.length();
                            String prefix = modelName.substring(0, length).trim();
                            String suffix = modelName.substring(length).trim();
                            if (suffix.startsWith("_") || suffix.startsWith("+") || suffix.startsWith("-")) {
                                suffix = suffix.substring(1);
                            }

                            return StringUtils.isEmpty(suffix) ? prefix : (new StringBuilder(prefix)).append(":").append(suffix).toString();
                        } else {
                            return modelName;
                        }
                    } else {
                        return modelName;
                    }
                }
            } else {
                return StringUtils.isEmpty(modelName) ? normalizedModel : (new StringBuilder(normalizedModel)).append(":").append(modelName).toString();
            }
        } catch (Throwable e) {
            SkyLog.logError(e);
            return "";
        }
    }

    // returns null for generic chipset vendors or when the model already contains the name
    private static String normalizeModel(String value, String model) {
        try {
            // A null value throws here, and the catch turns that into null, as for a generic name.
            String valueLower = value.toLowerCase(Locale.CHINA);
            return !valueLower.startsWith("unknown") && !valueLower.startsWith("alps") && !valueLower.startsWith("android") && !valueLower.startsWith("sprd") && !valueLower.startsWith("spreadtrum") && !valueLower.startsWith("rockchip") && !valueLower.startsWith("wondermedia") && !valueLower.startsWith("mtk") && !valueLower.startsWith("mt65") && !valueLower.startsWith("nvidia") && !valueLower.startsWith("brcm") && !valueLower.startsWith("marvell") && !model.toLowerCase(Locale.CHINA).contains(valueLower) ? value : null;
        } catch (Throwable e) {
            SkyLog.logError(e);
            return null;
        }
    }

    public static int getSdkInt() {
        return Build.VERSION.SDK_INT;
    }

    public static String getLanguage() {
        return Locale.getDefault().getLanguage();
    }

    public static String getCountry() {
        return Locale.getDefault().getCountry();
    }

    public static String getScreenResolution(Context context) {
        try {
            DisplayMetrics dm = context.getResources().getDisplayMetrics();
            if (dm == null) {
                return "";
            } else {
                int w = dm.widthPixels;
                int h = dm.heightPixels;
                // The smaller side always comes first, so portrait and landscape give the same
                // "720*1280*320" style string.
                return Math.min(w, h) + "*" + Math.max(w, h) + "*" + dm.densityDpi;
            }
        } catch (Throwable e) {
            SkyLog.logError(e);
            return "";
        }
    }

    /**
     * Returns four strings: matches for processor, CPU variant hex digits after "0x", and
     * hardware, plus the raw text of cpu0's max frequency file, which can be null.
     */
    public static String[] getCpuInfo() {
        int numCpuInfo = 4;
        String[] result = new String[numCpuInfo];

        for(int index = 0; index < numCpuInfo; ++index) {
            result[index] = "";
        }

        List<String> lines = new ArrayList<>();
        boolean needTorepeat = false;

        try {
            FileReader fr = new FileReader("/proc/cpuinfo");
            BufferedReader br = new BufferedReader(fr, 1024);

            try {
                try {
                    String line;
                    while((line = br.readLine()) != null) {
                        lines.add(line);
                    }
                    // Set only after the whole file was read; a failure part-way leaves all three
                    // regex fields empty, even for lines that were read.
                    needTorepeat = true;
                } catch (Throwable e) {
                    SkyLog.logError(e);
                }
            } finally {
                IoUtils.closeQuietly(br, fr);
            }
        } catch (Throwable e) {
            SkyLog.logError(e);
        }

        String[] regexArr = new String[]{"Processor\\s*:\\s*(.*)", "CPU\\s*variant\\s*:\\s*0x(.*)", "Hardware\\s*:\\s*(.*)"};
        if (needTorepeat) {
            int size = lines.size();
            for(int i = 0; i < 3; ++i) {
                Pattern pattern = Pattern.compile(regexArr[i]);

                for(int j = 0; j < size; ++j) {
                    Matcher matcher = pattern.matcher(lines.get(j));
                    if (matcher.find()) {
                        // Every line is scanned and a later match overwrites an earlier one, so
                        // the last matching line wins.
                        result[i] = matcher.toMatchResult().group(1);
                    }
                }
            }
        }

        String maxFreqPath = "/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq";
        result[3] = readFileText(maxFreqPath);
        return result;
    }

    /**
     * result[0] is the number from the first line of /proc/meminfo, and result[1] is the sum of
     * the numbers from lines two to four.
     */
    public static int[] getMemInfoKb() {
        int[] result = new int[2];
        result[0] = 0;
        result[1] = 0;

        FileReader fr = null;
        BufferedReader br = null;
        int[] ints = new int[4];

        int index;
        for(index = 0; index < 4; ++index) {
            ints[index] = 0;
        }

        try {
            fr = new FileReader("/proc/meminfo");
            br = new BufferedReader(fr, 1024);
            String line = "";

            try {
                for(index = 0; index < 4; ++index) {
                    line = br.readLine();
                    ints[index] = parseFirstInt(line);
                }

                result[0] = ints[0];
                result[1] = ints[1] + ints[2] + ints[3];
            } catch (IOException e) {
            } finally {
                IoUtils.closeQuietly(br, fr);
            }

            return result;
        } catch (Throwable e) {
            SkyLog.logError(e);
            return result;
        }
    }

    public static long[] getMemoryInfo(Context context) {
        long[] result = new long[2];
        try {
            // ActivityManager is used on SDK 17 and above; a null service or any throwable yields
            // a two-element array of zeros.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
                ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
                ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
                am.getMemoryInfo(mi);
                result[0] = mi.totalMem;
                result[1] = mi.availMem;
                return result;
            } else {
                return readMemInfoFallback();
            }
        } catch (Throwable e) {
            SkyLog.logError(e);
            return result;
        }
    }

    private static long[] readMemInfoFallback() {
        long[] result = new long[2];
        result[0] = 0L;
        result[1] = 0L;
        FileReader fr = null;
        BufferedReader br = null;
        long[] ints = new long[4];

        int index;
        for(index = 0; index < 4; ++index) {
            ints[index] = 0L;
        }

        try {
            fr = new FileReader("/proc/meminfo");
            br = new BufferedReader(fr, 1024);
            String line = "";

            try {
                for(index = 0; index < 4; ++index) {
                    line = br.readLine();
                    ints[index] = parseFirstInt(line);
                }

                result[0] = ints[0];
                result[1] = ints[1] + ints[2] + ints[3];
            } catch (IOException e) {
            } finally {
                IoUtils.closeQuietly(br, fr);
            }

            return result;
        } catch (Throwable e) {
            SkyLog.logError(e);
            return result;
        }
    }

    /**
     * Divides each entry by 1024 and truncates to int; with getStubMemoryArray that means four
     * zeros.
     */
    public static int[] getMemoryInfoMb() {
        try {
            long[] values = getStubMemoryArray();
            if (values == null) {
                return null;
            } else {
                int[] res = new int[values.length];

                for(int i = 0; i < values.length; ++i) {
                    res[i] = (int)(values[i] / 1024L);
                }

                return res;
            }
        } catch (Throwable e) {
            SkyLog.logError(e);
            return null;
        }
    }

    public static long[] getStubMemoryArray() {
        // Always four zeros; callers that read indexes 0 and 2 get 0.
        return new long[4];
    }

    /**
     * Returns 0 when the file is missing or empty, has no digit run, or its match cannot be
     * parsed.
     */
    public static int getBatteryFullCapacity() {
        try {
            String content = readFileText("/sys/class/power_supply/battery/full_bat");
            if (StringUtils.isEmpty(content)) {
                return 0;
            } else {
                Matcher matcher = leadingNumberPattern.matcher(content);
                return !matcher.find() ? 0 : Integer.valueOf(matcher.toMatchResult().group(1));
            }
        } catch (Exception e) {
            SkyLog.logError(e);
            return 0;
        }
    }

    /**
     * Parses the first run of digits, so "Total: 3842 kB" gives 3842. Null text, no digits, or a
     * number beyond int range all give 0.
     */
    private static int parseFirstInt(String text) {
        try {
            String number = "";
            Matcher matcher = digitsPattern.matcher(text);
            if (matcher.find()) {
                number = matcher.toMatchResult().group(0);
            }

            return Integer.valueOf(number);
        } catch (Exception e) {
            SkyLog.logError(e);
            return 0;
        }
    }

    /**
     * Returns null when the file cannot be opened or is empty; a failure after some reads returns
     * the text gathered so far.
     */
    private static String readFileText(String path) {
        String result = null;
        FileReader fr = null;
        BufferedReader br = null;

        try {
            fr = new FileReader(path);
            br = new BufferedReader(fr, 1024);
            char[] buffer = new char[1024];

            int count;
            while(-1 != (count = br.read(buffer, 0, 1024))) {
                String chunk = new String(buffer, 0, count);
                result = result == null ? chunk : result + chunk;
            }
        } catch (Throwable e) {
            return result;
        } finally {
            IoUtils.closeQuietly(br, fr);
        }

        return result;
    }

    public static boolean isHarmonyOs() {
        try {
            Class buildExClass = Class.forName("com.huawei.system.BuildEx");
            // getOsBrand is static, so the object passed to invoke is ignored; a missing class or
            // a null result ends in false.
            Object osBrand = buildExClass.getMethod("getOsBrand").invoke(buildExClass);
            return "Harmony".equalsIgnoreCase(osBrand.toString());
        } catch (Throwable e) {
            return false;
        }
    }

    public static String getHarmonyVersion() {
        return getSystemProperty("hw_sc.build.platform.version", "");
    }

    /**
     * Returns the default when the property is empty or the reflective call fails, so
     * getHarmonyVersion yields "" off that platform.
     */
    private static String getSystemProperty(String key, String defaultValue) {
        try {
            Class spClz = Class.forName("android.os.SystemProperties");
            Method method = spClz.getDeclaredMethod("get", String.class);
            String value = (String)method.invoke(spClz, key);
            if (!TextUtils.isEmpty(value)) {
                defaultValue = value;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return defaultValue;
    }
}
