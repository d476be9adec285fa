package com.brivetor.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import org.junit.After;
import org.junit.Test;

/** The phone form behind the login QR code, reached on 127.0.0.1 in place of the announced LAN address. */
public class ConfigServerTest {
    private final AtomicReference<Config> received = new AtomicReference<>();
    private final CountDownLatch got = new CountDownLatch(1);
    private final ConfigServer server = new ConfigServer(c -> { received.set(c); got.countDown(); });

    @After public void stop() { server.stop(); }

    private String localUrl() throws Exception {
        String announced = server.start();
        assertNotNull("no LAN address announced", announced);
        URL u = new URL(announced);
        return "http://127.0.0.1:" + u.getPort() + u.getPath();
    }

    private static int post(String url, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setDoOutput(true);
        c.setRequestMethod("POST");
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream o = c.getOutputStream()) { o.write(form.getBytes(StandardCharsets.UTF_8)); }
        return c.getResponseCode();
    }

    @Test public void phonePostsXtreamFormAndTvReceivesIt() throws Exception {
        String url = localUrl();
        assertEquals(200, post(url, "mode=xtream&server=http%3A%2F%2Fpanel.test%3A8080&user=alice&pass=s3cret"));
        got.await(5, TimeUnit.SECONDS);
        Config c = received.get();
        assertNotNull(c);
        assertEquals(Config.XTREAM, c.type);
        assertEquals("http://panel.test:8080", c.server);
        assertEquals("alice", c.user);
        assertEquals("s3cret", c.pass);
    }

    @Test public void formMissingFieldsOrWrongTokenIsRefused() throws Exception {
        String url = localUrl();
        assertEquals(400, post(url, "mode=xtream&server=http%3A%2F%2Fpanel.test&user=alice"));
        assertEquals(400, post(url, "mode=m3u&epg=http%3A%2F%2Fepg.test"));
        assertEquals(404, post(url.substring(0, url.lastIndexOf('/')) + "/wrongtoken", "mode=m3u&m3u=x"));
        assertNull(received.get());
    }
}
