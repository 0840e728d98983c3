package com.pingan.pad.skyeye.data.core;

import static org.junit.Assert.assertEquals;

import collector.CollectorServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.util.zip.CRC32;
import java.util.zip.GZIPOutputStream;

/** HttpHelper: the address a post went through is kept; the given one is the last resort. */
@RunWith(RobolectricTestRunner.class)
public class HttpHelperTest {

    @Test
    public void answeringAddressIsKeptAndTheGivenOneIsTheLastResort() throws Exception {
        // startCollector also points the SDK's default and fallback hosts at this collector.
        CollectorServer collector = Host.startCollector();
        Host.start();
        String host = "localhost:" + collector.getPort();
        byte[] body = emptyBatch();
        // The URL carries the CRC of the exact body posted, so the collector accepts it.
        assertEquals(200, HttpHelper.send(Host.app, host, "127.0.0.1", url(host, body), null, body).responseCode);
        assertEquals("127.0.0.1", SharedPrefsHelper.getEncodedString(Host.app, StringUtils.toKey(host), null));

        // A host name that does not resolve: only the given address is left, and the post goes there.
        String unresolved = "collector.invalid:" + collector.getPort();
        assertEquals(200, HttpHelper.send(Host.app, unresolved, "127.0.0.1", url(unresolved, body), null, body).responseCode);

        // A 400 reply comes back with its own body.
        HttpHelper.Response refused = HttpHelper.send(Host.app, host, "127.0.0.1", url(host, new byte[1]), null, body);
        // The URL's CRC was computed over one zero byte instead of the posted body, so the
        // collector refuses; send still returns the reply body.
        assertEquals(400, refused.responseCode);
        assertEquals("{\"error\":\"crc\"}", refused.body);

        collector.close();
        // With the collector closed, every address fails and send reports 600; a second call gives
        // the same code.
        assertEquals(600, HttpHelper.send(Host.app, host, "127.0.0.1", url(host, body), null, body).responseCode);
        assertEquals(600, HttpHelper.send(Host.app, host, "127.0.0.1", url(host, body), null, body).responseCode);
    }

    private static String url(String host, byte[] body) {
        CRC32 crc = new CRC32();
        crc.update(body);
        // Long.toHexString writes the CRC in lowercase hex without leading zeros.
        return "https://" + host + "/access.php?m=msgpack&ak=1&ci=c&crc=" + Long.toHexString(crc.getValue());
    }

    private static byte[] emptyBatch() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        GZIPOutputStream gzip = new GZIPOutputStream(bytes);
        // The batch is packed straight into the gzip stream; finish writes the trailer so the
        // bytes form a complete gzip file.
        new MsgPackPacker(gzip).writePackable(new DataModels.UploadBatch());
        gzip.finish();
        return bytes.toByteArray();
    }
}
