package com.brivetor.tv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** The host box's relay, reached by a guest on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class RelayTest {
    @Test public void guestPairsReadsStatusAndLiveBytesAndAnUnknownTokenIsRefused() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        String code = RelayService.code(ctx);
        ServiceController<RelayService> host = Robolectric.buildService(RelayService.class).create().startCommand(0, 1);
        try {
            // The wrong code is chosen to differ from the real one: "0001" if the code is "0000",
            // otherwise "0000". pair gives a non-null result on failure and null on success.
            assertTrue(RelayClient.pair(ctx, "127.0.0.1", RelayService.PORT, code.equals("0000") ? "0001" : "0000") != null);
            assertNull(RelayClient.pair(ctx, "127.0.0.1", RelayService.PORT, code));
            assertTrue(RelayClient.paired(ctx));
            assertEquals("Salon", RelayClient.hostName(ctx));

            byte[] ts = new byte[188 * 400];
            // Builds 400 packets of 188 bytes, each starting with the 0x47 sync byte and holding
            // its index, as a byte, in the second byte.
            for (int i = 0; i < ts.length; i += 188) { ts[i] = 0x47; ts[i + 1] = (byte) (i / 188); }
            RelayHub.begin("FR| TF1 FHD");
            RelayHub.append(ts, 0, ts.length);
            RelayClient.Status st = RelayClient.status(ctx);
            assertNull(st.error);
            assertTrue(st.live);
            assertEquals("FR| TF1 FHD", st.channel);
            assertEquals("Salon", st.host);

            HttpURLConnection c = (HttpURLConnection) new URL(RelayClient.streamUrl(ctx, st.base)).openConnection();
            c.setReadTimeout(5000);
            assertEquals(200, c.getResponseCode());
            byte[] got = new byte[ts.length];
            try (InputStream in = c.getInputStream()) {
                int off = 0;
                // A single read may return fewer bytes, so the loop keeps reading until the buffer
                // is full or the stream ends.
                while (off < got.length) { int n = in.read(got, off, got.length - off); if (n < 0) break; off += n; }
            }
            c.disconnect();
            assertArrayEquals(ts, got);
            // Reading the stream has to leave the relay tuner active.
            assertTrue(RelayTuner.active());

            HttpURLConnection bad = (HttpURLConnection) new URL(st.base + "/status?t=nope").openConnection();
            assertEquals(403, bad.getResponseCode());

            // A damaged PAT (adaptation field past the packet end) arriving in two writes.
            byte[] pat = new byte[188];
            pat[0] = 0x47; pat[1] = 0x40; pat[3] = 0x30; pat[4] = (byte) 0xFF;
            // The 188 bytes are sent as 100 and then 88 bytes, so the hub must handle a packet
            // that arrives in pieces.
            RelayHub.append(pat, 0, 100);
            RelayHub.append(pat, 100, 88);
            RelayHub.append(ts, 0, 188);
            RelayHub.end();
        } finally {
            host.destroy();
        }
    }
}
