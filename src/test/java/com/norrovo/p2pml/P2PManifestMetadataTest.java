/*
 * Checks that the playlist's P2P tag is parsed into metadata, that buildCoreConfigJson merges that
 * metadata into an existing JSON config, and that strip removes the tag so that a second parse
 * finds nothing. Both tests share the PLAYLIST constant.
 */
package com.norrovo.p2pml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.norrovo.p2pml.parser.P2PManifestMetadata;
import com.norrovo.p2pml.parser.P2PManifestMetadataKt;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The playlist's #EXT-X-OVERCAST-P2P tag and the core config built from it. */
@RunWith(RobolectricTestRunner.class)
public class P2PManifestMetadataTest {
    /**
     * The STUN list has an empty entry between its two servers, and the first TURN entry puts a
     * user and password before the host; the assertions below depend on both.
     */
    static final String PLAYLIST = "#EXTM3U\n"
            + "#EXT-X-OVERCAST-P2P:SWARM=live-7,STUN=\"stun:a.test:3478,,stun:b.test:3478\","
            + "TURN=\"turns:ann:s3cret@relay.test:5349,turn:plain.test:3478\",HTTPWIN=3000,STATS=ws://127.0.0.1:1/s\n"
            + "#EXTINF:2.0,\nseg1.ts\n";

    @Test public void tagAttributesGiveTheCoreConfigIceServers() throws Exception {
        P2PManifestMetadata meta = P2PManifestMetadata.Companion.parse(PLAYLIST);
        assertEquals("ws://127.0.0.1:1/s", meta.getStatsUrl());
        // The base config's unrelated key survives, and its swarmId is overwritten by the tag's
        // SWARM value.
        JSONObject cfg = new JSONObject(P2PManifestMetadataKt.buildCoreConfigJson("{\"keep\":1,\"swarmId\":\"old\"}", meta));
        assertEquals(1, cfg.getInt("keep"));
        assertEquals("live-7", cfg.getString("swarmId"));
        assertEquals(3000, cfg.getLong("httpDownloadTimeWindow"));
        JSONArray ice = cfg.getJSONObject("rtcConfig").getJSONArray("iceServers");
        // There are four ICE servers because the empty STUN entry yields none. So index 1 is the
        // second STUN server, and indices 2 and 3 are the two TURN entries.
        assertEquals(4, ice.length());
        assertEquals("stun:b.test:3478", ice.getJSONObject(1).getString("urls"));
        JSONObject turn = ice.getJSONObject(2);
        // The user:password@ part is moved out of the URL into the username and credential fields;
        // the plain TURN entry at index 3 gets no username at all.
        assertEquals("turns:relay.test:5349", turn.getString("urls"));
        assertEquals("ann", turn.getString("username"));
        assertEquals("s3cret", turn.getString("credential"));
        assertFalse(ice.getJSONObject(3).has("username"));
    }

    @Test public void stripDropsTheTagAndNoTagMeansNoMetadata() {
        String plain = P2PManifestMetadata.Companion.strip(PLAYLIST);
        assertFalse(plain.contains("OVERCAST"));
        assertNull(P2PManifestMetadata.Companion.parse(plain));
        // A blank base config with no metadata gives an empty object.
        assertEquals("{}", P2PManifestMetadataKt.buildCoreConfigJson(" ", null));
    }
}
