/*
 * Stand-in for the SDK's collection server, for tests, the example and a run by hand. It listens
 * on one loopback port and answers TLS and plain HTTP there, telling them apart by the first byte
 * (22 opens a TLS handshake); a TLS connection is relayed to an inner TLS socket, so any JSSE
 * provider serves it, Conscrypt under Robolectric included. It makes its own self-signed certificate for localhost and 127.0.0.1 with keytool
 * and names the trust store a client JVM needs (javax.net.ssl.trustStore).
 *
 *   POST /access.php?m=msgpack&...&crc=<hex>  checks the CRC32 of the body, undoes the upload
 *       encoding (nothing while no key is set), gunzips, decodes the MessagePack batch, keeps and
 *       prints it, and answers {"up_to_where": items taken, "next_time": nextTime, "https": https}.
 *   GET /access.php?m=config&...              answers {"next_time": nextTime}.
 *
 * Run by hand: java collector.CollectorServer [port], with the test class path.
 */
package collector;

import com.pingan.pad.skyeye.data.core.StringCipher;
import com.pingan.pad.skyeye.data.core.StringUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.msgpack.core.MessagePack;
import org.msgpack.value.Value;

import java.io.ByteArrayOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.SequenceInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class CollectorServer {
    /** Minutes the SDK is told to wait between uploads, in upload and config answers. */
    public volatile int nextTime = 0;
    /** 1 keeps the SDK on https, 0 moves it to http. */
    public volatile int https = 1;
    /** Status of the upload answers; anything but 200 refuses the batch. */
    public volatile int status = 200;
    /** Key of the upload encoding, StringConfig.uploadEncodingKey on the SDK's side; null for none. */
    public volatile String key = null;

    /** Each batch taken: "scheme", "query" (the URL's parameters) and "items". */
    public final List<Map<String, Object>> batches = Collections.synchronizedList(new ArrayList<Map<String, Object>>());
    /** Schemes of every upload post, taken or not, in order. */
    public final List<String> posts = Collections.synchronizedList(new ArrayList<String>());
    /** Number of config polls answered. */
    public volatile int configPolls = 0;

    private final ServerSocket server;
    private final ServerSocket tlsServer;
    private final File trustStore;

    public CollectorServer(int port) throws Exception {
        File dir = File.createTempFile("collector", "");
        dir.delete();
        dir.mkdirs();
        File keyStore = new File(dir, "server.p12");
        trustStore = new File(dir, "trust.p12");
        File cert = new File(dir, "server.crt");
        keytool("-genkeypair", "-alias", "collector", "-keyalg", "RSA", "-keysize", "2048", "-validity", "7",
                "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-storetype", "PKCS12",
                "-keystore", keyStore.getPath(), "-storepass", "collector");
        keytool("-exportcert", "-alias", "collector", "-keystore", keyStore.getPath(), "-storepass", "collector",
                "-file", cert.getPath());
        keytool("-importcert", "-noprompt", "-alias", "collector", "-file", cert.getPath(), "-storetype", "PKCS12",
                "-keystore", trustStore.getPath(), "-storepass", "collector");
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) {
            store.load(in, "collector".toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, "collector".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        tlsServer = context.getServerSocketFactory().createServerSocket(0, 50, InetAddress.getLoopbackAddress());
        start(() -> acceptLoop(server, false), "collector");
        start(() -> acceptLoop(tlsServer, true), "collector-tls");
    }

    private static void start(Runnable runnable, String name) {
        Thread thread = new Thread(runnable, name);
        thread.setDaemon(true);
        thread.start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    /** The trust store holding this server's certificate; its password is "collector". */
    public File getTrustStore() {
        return trustStore;
    }

    /** Makes this JVM's TLS clients trust the server. */
    public void trustInThisJvm() {
        System.setProperty("javax.net.ssl.trustStore", trustStore.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "collector");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
    }

    public void close() throws Exception {
        server.close();
        tlsServer.close();
    }

    private static void keytool(String... args) throws Exception {
        List<String> command = new ArrayList<String>();
        command.add(new File(System.getProperty("java.home"), "bin/keytool").getPath());
        Collections.addAll(command, args);
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (process.waitFor() != 0) {
            throw new IllegalStateException("keytool failed: " + output);
        }
    }

    private void acceptLoop(ServerSocket listener, boolean secure) {
        while (!listener.isClosed()) {
            try {
                final Socket socket = listener.accept();
                start(() -> serve(socket, secure), "collector-connection");
            } catch (Throwable e) {
                // closed
            }
        }
    }

    private void serve(Socket socket, boolean secure) {
        try (Socket s = socket) {
            InputStream in = s.getInputStream();
            if (!secure) {
                int first = in.read();
                if (first == 22) {
                    relay(first, s);
                    return;
                }
                in = new SequenceInputStream(new ByteArrayInputStream(new byte[]{(byte) first}), in);
            }
            handle(secure ? "https" : "http", in, s.getOutputStream());
        } catch (Throwable e) {
            System.out.println("collector: " + e);
        }
    }

    /** Passes a TLS connection, first byte included, to the inner TLS socket and back. */
    private void relay(int first, Socket outer) throws Exception {
        try (Socket inner = new Socket(InetAddress.getLoopbackAddress(), tlsServer.getLocalPort())) {
            inner.getOutputStream().write(first);
            start(() -> pump(outer, inner), "collector-relay");
            pump(inner, outer);
        }
    }

    private static void pump(Socket from, Socket to) {
        try {
            from.getInputStream().transferTo(to.getOutputStream());
            to.shutdownOutput();
        } catch (Throwable e) {
            // the other side closed
        }
    }

    private void handle(String scheme, InputStream in, OutputStream out) throws Exception {
        String requestLine = readLine(in);
        int length = 0;
        String line;
        while (!(line = readLine(in)).isEmpty()) {
            int colon = line.indexOf(':');
            if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase("Content-Length")) {
                length = Integer.parseInt(line.substring(colon + 1).trim());
            }
        }
        byte[] body = in.readNBytes(length);
        String[] parts = requestLine.split(" ");
        String target = parts.length > 1 ? parts[1] : "";
        Map<String, String> query = parseQuery(target);
        if (parts[0].equals("GET") && "config".equals(query.get("m"))) {
            configPolls++;
            reply(out, 200, "{\"next_time\":" + nextTime + "}");
        } else if (parts[0].equals("POST") && "msgpack".equals(query.get("m"))) {
            posts.add(scheme);
            upload(scheme, query, body, out);
        } else {
            reply(out, 404, "{}");
        }
    }

    private void upload(String scheme, Map<String, String> query, byte[] body, OutputStream out) throws Exception {
        CRC32 crc = new CRC32();
        crc.update(body);
        if (!Long.toHexString(crc.getValue()).equals(query.get("crc"))) {
            reply(out, 400, "{\"error\":\"crc\"}");
            return;
        }
        if (status != 200) {
            reply(out, status, "{\"error\":\"refused\"}");
            return;
        }
        List<Object> items;
        try {
            byte[] packed = new GZIPInputStream(new ByteArrayInputStream(StringUtils.encode(body, key))).readAllBytes();
            items = (List<Object>) toJava(MessagePack.newDefaultUnpacker(packed).unpackValue(), false);
        } catch (Exception e) {
            reply(out, 400, "{\"error\":\"body\"}");
            return;
        }
        Map<String, Object> batch = new LinkedHashMap<String, Object>();
        batch.put("scheme", scheme);
        batch.put("query", query);
        batch.put("items", items);
        batches.add(batch);
        System.out.println("collector received: " + new JSONObject(batch).toString(2));
        reply(out, 200, "{\"up_to_where\":" + items.size() + ",\"next_time\":" + nextTime + ",\"https\":" + https + "}");
    }

    /**
     * The decoded value as maps, lists, strings and numbers; text values of a "params" map are in
     * the SDK's stored form, and are turned back into plain text.
     */
    private static Object toJava(Value value, boolean params) {
        switch (value.getValueType()) {
            case MAP:
                Map<String, Object> map = new LinkedHashMap<String, Object>();
                for (Map.Entry<Value, Value> entry : value.asMapValue().map().entrySet()) {
                    String key = entry.getKey().toString();
                    map.put(key, toJava(entry.getValue(), params || key.equals("params")));
                }
                return map;
            case ARRAY:
                List<Object> list = new ArrayList<Object>();
                for (Value item : value.asArrayValue()) {
                    list.add(toJava(item, false));
                }
                return list;
            case STRING:
            case BINARY:
                String text = new String(value.asRawValue().asByteArray(), StandardCharsets.UTF_8);
                return params ? StringCipher.decrypt(text) : text;
            case INTEGER:
                return value.asIntegerValue().toLong();
            case FLOAT:
                return value.asFloatValue().toDouble();
            case BOOLEAN:
                return value.asBooleanValue().getBoolean();
            default:
                return JSONObject.NULL;
        }
    }

    private static Map<String, String> parseQuery(String target) throws Exception {
        Map<String, String> query = new LinkedHashMap<String, String>();
        int mark = target.indexOf('?');
        if (mark < 0) {
            return query;
        }
        for (String pair : target.substring(mark + 1).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return query;
    }

    private static String readLine(InputStream in) throws Exception {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) >= 0 && c != '\n') {
            if (c != '\r') {
                line.write(c);
            }
        }
        return line.toString("UTF-8");
    }

    private static void reply(OutputStream out, int code, String body) throws Exception {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        out.write(("HTTP/1.1 " + code + " X\r\nContent-Type: application/json\r\nContent-Length: " + bytes.length
                + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        out.write(bytes);
        out.flush();
    }

    public static void main(String[] args) throws Exception {
        CollectorServer server = new CollectorServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("collector listening on 127.0.0.1:" + server.getPort() + ", trust store "
                + server.getTrustStore() + " (password collector)");
        Thread.currentThread().join();
    }
}
