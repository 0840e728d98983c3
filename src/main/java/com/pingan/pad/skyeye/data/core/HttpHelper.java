/*
 * Sends POST bodies for a host while picking among several candidate addresses kept per host in
 * memory, and offers a GET that can decompress gzip bodies. send creates the host's cache entry
 * once, then sendWithFallback runs the same request through postTo once per candidate until one
 * answers. postTo opens the connection, adds TLS for https and hands off to doPost. Response code
 * 600 marks "no usable answer", and any other code counts as success and makes that candidate the
 * preferred one. All cache reads and writes go through the synchronized getEntryField and
 * setEntryField, using field indices 1 resolved, 2 preferred, 3 cached and 4 caller-supplied.
 */
package com.pingan.pad.skyeye.data.core;

import android.content.Context;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.apache.http.conn.ssl.SSLSocketFactory;

public class HttpHelper {
    /**
     * Read by openConnection each time a connection is opened; doPost sets both timeouts back to
     * 60000 after every POST, so a changed value lasts only until the next POST ends.
     */
    public static int connectTimeout  = 60000;
    public static int readTimeout  = 60000;
    /**
     * 线程ID -> 该线程当前请求的host
     */
    public static volatile ConcurrentHashMap<Long, String> threadHosts = new ConcurrentHashMap<Long, String>();

    /**
     * Keyed by the host string exactly as passed, including any ":port". addEntry creates at most
     * one entry per host and never replaces it.
     */
    private static volatile HashMap<String, HostEntry> hostCache = new HashMap<String, HostEntry>();

    /**
     * Starts with code 600 before any HTTP status is read, so 600 with an empty body means the
     * request produced no answer.
     */
    public static class Response {
        public int responseCode;
        public String body;

        Response(int responseCode) {
            this(responseCode, "");
        }

        Response(int responseCode, String body) {
            this.responseCode = responseCode;
            this.body = body;
        }
    }

    static class HostEntry {
        String extraIp = null;
        String resolvedIp = null;
        String cachedIp = null;
        String preferredIp = null;
        String host = null;
    }

    /**
     * addEntry returns early when the host is already cached, so the ip given on later calls for
     * the same host is not stored; the first one stays in the caller-supplied slot.
     */
    public static Response send(Context context, String host, String ip, String url, String hostClientId, byte[] postData) {
        addEntry(host, ip);
        return sendWithFallback(host, ip, url, hostClientId, postData);
    }

    /**
     * Passes a null hostClientId, so the TLS branch in the private get is never taken from here.
     */
    public static String get(String url, boolean isGzip) {
        return get(url, null, isGzip);
    }

    /**
     * Returns null only for an empty url. Otherwise it returns the collected body, which is "" for
     * any non-200 code or error. readLine drops line breaks, so text lines are joined with no
     * separator.
     */
    private static String get(String url, String hostClientId, boolean isGzip) {
        String retStr = null;
        if (StringUtils.isEmpty(url)) {
            return retStr;
        }

        HttpURLConnection connection = null;
        BufferedReader bufferedReader = null;
        StringBuffer buffer = new StringBuffer();

        try{
            URL requestUrl = new URL(url);

            connection = (HttpURLConnection) openConnection(requestUrl, null, false);

            // TLS setup needs both an https url, checked case-insensitively, and a non-empty
            // hostClientId.
            if (url.toLowerCase(Locale.CHINA).startsWith("https") && !StringUtils.isEmpty(hostClientId)) {
                threadHosts.put(Thread.currentThread().getId(), requestUrl.getHost());
                connection = enableTls(connection, hostClientId);
            }
            connection.setRequestMethod("GET");

            // getResponseCode sends the request; nothing goes on the wire before this call.
            int responseCode = connection.getResponseCode();

            if (responseCode == 200) {
                if (isGzip) {
                    // readGzip returns null on failure, and then new String throws; the outer
                    // catch logs it, so get returns "".
                    byte[] bytes = readGzip(connection.getInputStream());
                    String temp = new String(bytes, "utf-8");
                    buffer.append(temp);
                } else {
                    bufferedReader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                    String line;
                    while ((line = bufferedReader.readLine()) != null) {
                        buffer.append(line);
                    }
                }
            }
        } catch (Throwable t) {
            SkyLog.logError(t);
        } finally {
            IoUtils.closeQuietly(bufferedReader);
            try {
                if (connection != null){
                    connection.disconnect();
                }
            } catch (Throwable t) {
            }
        }

        return buffer.toString();
    }

    /**
     * Copies the decompressed stream in 1024-byte chunks until read returns -1. Returns null if
     * any step throws.
     */
    private static byte[] readGzip(InputStream inputStream){
        GZIPInputStream gzipInputStream = null;
        ByteArrayOutputStream outputStream = null;
        byte[] retData = null;
        try {
            gzipInputStream = new GZIPInputStream(inputStream);
            byte[] buf = new byte[1024];
            int num = -1;
            outputStream = new ByteArrayOutputStream();
            while ((num = gzipInputStream.read(buf, 0, buf.length)) != -1) {
                outputStream.write(buf, 0, num);
            }
            retData = outputStream.toByteArray();
            outputStream.flush();
        } catch (Throwable e) {
            SkyLog.logError(e);
        } finally {
            IoUtils.closeQuietly(outputStream, gzipInputStream);
        }
        return retData;
    }

    private static URL toUrl(String url, String ip) throws MalformedURLException {
        URL tempURL = null;
        tempURL = new URL(url);
        // The candidate address takes the host's place; openConnection still sets Host to the host.
        if (!StringUtils.isEmpty(ip)) {
            tempURL = new URL(tempURL.getProtocol(), ip, tempURL.getPort(), tempURL.getFile());
        }
        return tempURL;
    }

    /**
     * 记录下此次成功的ip
     */
    private static void syncEntry(String host) {
        String now = getEntryField(host, 1);
        if (now == null)
            return;
        String last = getEntryField(host, 3);
        if (!now.equalsIgnoreCase(last)) {
            if (getContext() != null) {
                final String key = StringUtils.toKey(host);
                SharedPrefsHelper.saveEncodedString(getContext(), key, getEntryField(host, 1));
                setEntryField(host, getEntryField(host, 1), 3);
            }
        }
    }

    /**
     * 优先使用上次成功的ip，否则依次尝试DNS解析的ip、缓存的ip和传入的ip
     */
    private static Response sendWithFallback(String host, String ip, String url, String hostClientId, byte[] data) {
        Response ret = new Response(600);
        try {
            // When a preferred address exists, it is the only one tried. On 600 it is cleared, so
            // the next call walks the full chain again, but this call still returns the failure.
            if (getEntryField(host, 2) != null) {
                ret = HttpHelper.postTo(getEntryField(host, 2), url, hostClientId, data, host);
                if (ret.responseCode == 600) {
                    setEntryField(host, null, 2);
                }
            } else {
                // A resolved address that answers becomes preferred and is saved through
                // syncEntry. Trace: preferred null, resolved "A" answers 200 → preferred = "A";
                // the next send tries only "A".
                if (getEntryField(host, 1) != null) {
                    ret = HttpHelper.postTo(getEntryField(host, 1), url, hostClientId, data, host);
                    if (ret.responseCode != 600) {
                        setEntryField(host, getEntryField(host, 1), 2);
                        syncEntry(host);
                    }
                }
                // The stored address from earlier runs is tried only when the resolved one is
                // missing or failed.
                if (ret.responseCode == 600 && getEntryField(host, 3) != null) {
                    ret = HttpHelper.postTo(getEntryField(host, 3), url, hostClientId, data, host);
                    if (ret.responseCode != 600) {
                        setEntryField(host, getEntryField(host, 3), 2);
                    }
                }
                // The caller-supplied slot is the last resort and is tried even when it is null.
                // For an empty or uncached host every field reads null, so exactly this one
                // attempt is made.
                if (ret.responseCode == 600) {
                    ret = HttpHelper.postTo(getEntryField(host, 4), url, hostClientId, data, host);
                    if (ret.responseCode != 600) {
                        setEntryField(host, getEntryField(host, 4), 2);
                    }
                }
            }
        } catch (Throwable e) {
            SkyLog.logError(e);
        }
        return ret;
    }

    private static Response postTo(String ip, String url, String hostClientId, byte[] data, String host) {
        Response ret = new Response(600, "");
        try {
            if (url.startsWith("https://")) {
                threadHosts.put(Thread.currentThread().getId(), host);
            }
            URL finalURL = toUrl(url, ip);
            URLConnection connection = openConnection(finalURL, host, true);
            if (connection == null) {
                return ret;
            }
            if (url.toLowerCase(Locale.CHINA).startsWith("https")) {
                // 打开ssl,如果必要的话
                connection = enableTls(connection, hostClientId);
            }
            ret = doPost(data, connection);
        } catch (Throwable t) {
            SkyLog.logError(t);
        }
        return ret;
    }

    /**
     * An empty Accept-Encoding is always sent. The Host and Content-Type headers are set only when
     * host is non-null, which is the POST path; get passes null. Any exception gives null.
     */
    private static URLConnection openConnection(URL url, String host, boolean isPost) {
        URLConnection ret = null;
        try {
            ret = url.openConnection();
            ret.setRequestProperty("Accept-Encoding", "");

            if (host != null) {
                ret.setRequestProperty("Host", host);
                ret.setRequestProperty("Content-Type", "");
            }

            ret.setDoInput(true);
            if (isPost) {
                ret.setDoOutput(true);
            }
            ret.setConnectTimeout(connectTimeout);
            ret.setReadTimeout(readTimeout);
        } catch (Throwable e) {
            SkyLog.logError(e);
            return null;
        }
        return ret;
    }

    /**
     * Builds a TLS context with the default key and trust managers, since init gets nulls, and
     * makes its socket factory the default for HttpsURLConnection. Strict hostname checking is set
     * on this connection. A non-https connection fails the cast, which is logged, and null is
     * returned.
     */
    private static HttpsURLConnection enableTls(URLConnection connection, String hostClientId) {
        try {
            final HttpsURLConnection httpsConnection = (HttpsURLConnection) connection;
            final SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, null, new SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
            httpsConnection.setHostnameVerifier(SSLSocketFactory.STRICT_HOSTNAME_VERIFIER);
            return httpsConnection;
        } catch (Throwable e) {
            SkyLog.logError(e);
        }
        return null;
    }

    /**
     * Null or empty data, or a null connection, gives 600 with no network traffic.
     */
    private static Response doPost(byte[] data, URLConnection connection) {
        if (data == null || data.length == 0 || connection == null) {
            return new Response(600, "");
        }
        OutputStream os = null;
        BufferedReader reader = null;
        HttpURLConnection conn = (HttpURLConnection) connection;
        StringBuffer rsp = new StringBuffer();
        Response ret = new Response(600, "");

        try {
            conn.setRequestMethod("POST");
            os = conn.getOutputStream();
            os.write(data);
            int responseCode = conn.getResponseCode();
            // Codes from 400 up are read from the error stream.
            if (responseCode >= 400) {
                reader = new BufferedReader(new InputStreamReader(conn.getErrorStream()));
            } else {
                reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            }
            String line;
            while ((line = reader.readLine()) != null) {
                rsp.append(line);
            }
            // The code is stored only after the whole body has been read, so a read failure leaves
            // 600 even when the server replied.
            ret.responseCode = responseCode;
            ret.body = rsp.toString();
        } catch (Throwable t) {
            SkyLog.logError(t);
        } finally {
            IoUtils.closeQuietly(os, reader);
            try {
                if (conn != null)
                    conn.disconnect();
            } catch (Throwable t) {
            }
            connectTimeout = 60000;
            readTimeout = 60000;
        }
        return ret;
    }

    /**
     * 设置到内存中
     */
    private static synchronized void setEntryField(String host, String extraIp, int fieldIndex) {
        if (StringUtils.isEmpty(host))
            return;
        if (!hostCache.containsKey(host)) {
            return;
        }
        HostEntry entry = hostCache.get(host);
        switch (fieldIndex) {
        case 1:
            entry.resolvedIp = extraIp;
            break;
        case 2:
            entry.preferredIp = extraIp;
            break;
        case 3:
            entry.cachedIp = extraIp;
            break;
        case 4:
            entry.extraIp = extraIp;
        }
    }

    /**
     * 添加到内存中
     */
    private static synchronized void addEntry(String host, String ip) {
        if (StringUtils.isEmpty(host))
            return;
        if (hostCache.containsKey(host)) {
            return;
        }
        HostEntry entry = new HostEntry();
        entry.host = host;
        entry.extraIp = ip;
        entry.cachedIp = SharedPrefsHelper.getEncodedString(getContext(), StringUtils.toKey(host), null);
        try {
            String realHost = host;
            // Strips the port before the lookup: "host:8443" resolves "host".
            if (host.contains(":")) {
                realHost = host.split(":")[0];
            }
            entry.resolvedIp = InetAddress.getByName(realHost).getHostAddress();
        } catch (Throwable t) {
            SkyLog.logError(t);
        }
        hostCache.put(host, entry);
    }

    /**
     * 从内存中取
     */
    private static synchronized String getEntryField(String host, int index) {
        if (StringUtils.isEmpty(host))
            return null;
        if (!hostCache.containsKey(host)) {
            return null;
        }
        HostEntry entry = hostCache.get(host);
        if (entry == null) {
            return null;
        }
        switch (index) {
        case 1:
            return entry.resolvedIp;

        case 2:
            return entry.preferredIp;

        case 3:
            return entry.cachedIp;
        case 4:
            return entry.extraIp;
        }
        return null;
    }

    private static Context getContext(){
        return SdkConfig.appContext;
    }

}
