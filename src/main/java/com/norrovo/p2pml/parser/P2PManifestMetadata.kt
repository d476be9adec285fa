/*
 * Turns manifest-derived P2P settings into the core config JSON string, layered over a
 * caller-supplied base config. buildCoreConfigJson parses the base leniently and copies its keys
 * first. It then writes swarmId, announceTrackers, rtcConfig and the two download windows from the
 * metadata, with iceServersArray building the rtcConfig entries. Because the metadata is written
 * after the base, any base key with the same name is overwritten.
 */
package com.norrovo.p2pml.parser

import com.norrovo.p2pml.logger.Logger
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

/**
 * Optional P2PML swarm id, trackers, ICE servers and download windows taken
 * from manifest signalling.
 *
 * @property swarmId explicit swarm identifier.
 * @property trackers announce tracker URLs.
 * @property stunServers STUN URLs.
 * @property turnServers TURN URLs in `turn(s):user:pass@host:port` or `turn(s):host:port` form.
 * @property httpWindowMs optional HTTP download time window (ms); written as
 *   `httpDownloadTimeWindow` when set.
 * @property p2pWindowMs optional P2P download time window (ms); written as
 *   `p2pDownloadTimeWindow` when set.
 * @property statsUrl STATS socket that P2PStatsReporter reports to.
 */
data class P2PManifestMetadata(
    val swarmId: String? = null,
    val trackers: List<String> = emptyList(),
    val stunServers: List<String> = emptyList(),
    val turnServers: List<String> = emptyList(),
    val httpWindowMs: Long? = null,
    val p2pWindowMs: Long? = null,
    val statsUrl: String? = null,
) {
    companion object {
        private const val TAG = "P2PManifestMetadata"
        const val TAG_PREFIX = "#EXT-X-OVERCAST-P2P:"

        /**
         * Returns null only when no line starts with the tag; only the first such line is read.
         */
        fun parse(manifest: String): P2PManifestMetadata? {
            val line =
                manifest.lineSequence()
                    .firstOrNull { it.trimStart().startsWith(TAG_PREFIX) }
                    ?: return null

            val content = line.trim().substring(TAG_PREFIX.length)
            val attrs = parseAttributes(content)

            // An empty SWARM counts as missing; a metadata object is still returned so the other
            // attributes survive.
            val swarmId = attrs["SWARM"]?.takeIf { it.isNotEmpty() }
            if (swarmId == null) {
                Logger.w(TAG, "P2P tag present but SWARM missing; ignoring")
            }

            return P2PManifestMetadata(
                swarmId = swarmId,
                trackers = splitList(attrs["TRACKERS"]),
                stunServers = splitList(attrs["STUN"]),
                turnServers = splitList(attrs["TURN"]),
                httpWindowMs = attrs["HTTPWIN"]?.toLongOrNull(),
                p2pWindowMs = attrs["P2PWIN"]?.toLongOrNull(),
                statsUrl = attrs["STATS"]?.takeIf { it.isNotEmpty() },
            )
        }

        /**
         * Lines are rejoined with "\n", so CRLF input keeps its '\r' and a trailing newline is
         * preserved as an empty last line.
         */
        fun strip(manifest: String): String {
            return manifest.lineSequence()
                .filterNot { it.trimStart().startsWith(TAG_PREFIX) }
                .joinToString("\n")
        }

        private fun parseAttributes(content: String): Map<String, String> {
            val result = mutableMapOf<String, String>()
            var i = 0
            val len = content.length
            while (i < len) {
                // Text after the last '=' without another '=' is dropped; a repeated key keeps its
                // last value.
                val eq = content.indexOf('=', i).takeIf { it >= 0 } ?: break
                val key = content.substring(i, eq).trim()
                i = eq + 1

                val value = StringBuilder()
                // Quoted values run to the next '"' and may contain commas; an unterminated quote
                // takes the rest of the line, e.g. STUN="a,b" keeps "a,b" whole.
                if (i < len && content[i] == '"') {
                    i++
                    while (i < len && content[i] != '"') {
                        value.append(content[i])
                        i++
                    }
                    i++ // closing quote
                } else {
                    while (i < len && content[i] != ',') {
                        value.append(content[i])
                        i++
                    }
                }
                result[key] = value.toString()
                // Skip anything left before the next separator, then the separator itself
                while (i < len && content[i] != ',') i++
                i++
            }
            return result
        }

        /**
         * Empty entries are removed, so "a,,b" gives [a, b] and a missing attribute gives an empty
         * list.
         */
        private fun splitList(value: String?): List<String> =
            value?.split(',')?.map { it.trim() }?.filter { it.isNotEmpty() } ?: emptyList()
    }
}

/**
 * Builds the core config JSON.
 *
 * The base config JSON is the **base**: all its keys are passed through as-is
 * (a blank or unparsable base counts as an empty object). Manifest signalling
 * ([meta]) then merges on top: explicit `swarmId`, `announceTrackers`, and an
 * `rtcConfig` holding the built `iceServers` (replacing any base `rtcConfig`),
 * plus the download time windows.
 *
 * @return a JSON object string; the base config unchanged (or `{}` when blank)
 *   if [meta] is null.
 */
fun buildCoreConfigJson(baseConfigJson: String, meta: P2PManifestMetadata?): String {
    /**
     * Any parse failure falls back to an empty object, including a base that is valid JSON but not
     * an object (such as "[1]", where jsonObject throws).
     */
    val base: JsonObject =
        runCatching {
            if (baseConfigJson.isBlank()) {
                buildJsonObject {}
            } else {
                Json.parseToJsonElement(baseConfigJson).jsonObject
            }
        }.getOrDefault(buildJsonObject {})

    /**
     * With no metadata, the raw base string is returned as-is, even if it failed to parse above.
     */
    if (meta == null) return baseConfigJson.ifBlank { "{}" }

    return buildJsonObject {
        // Base keys go in first so that the metadata keys written below replace them.
        base.forEach { (key, value) -> put(key, value) }
        meta.swarmId?.let { put("swarmId", it) }
        if (meta.trackers.isNotEmpty()) {
            put(
                "announceTrackers",
                buildJsonArray { meta.trackers.forEach { add(JsonPrimitive(it)) } },
            )
        }
        val iceServers = iceServersArray(meta)
        // An empty ICE list keeps any base rtcConfig. Otherwise rtcConfig is replaced whole, which
        // drops its other base fields.
        if (iceServers.isNotEmpty()) {
            put("rtcConfig", buildJsonObject { put("iceServers", iceServers) })
        }
        meta.httpWindowMs?.let { put("httpDownloadTimeWindow", it) }
        meta.p2pWindowMs?.let { put("p2pDownloadTimeWindow", it) }
    }.toString()
}

/**
 * STUN entries come first as bare urls objects, followed by the TURN entries in their given order.
 */
private fun iceServersArray(meta: P2PManifestMetadata): JsonArray =
    buildJsonArray {
        meta.stunServers.forEach { add(buildJsonObject { put("urls", it) }) }
        meta.turnServers.forEach { turn ->
            val authEnd = turn.indexOf('@')
            // Credentials are split out only for strings that start with "turn" and have '@' after
            // the first character. All other strings pass through as bare urls.
            if (authEnd > 0 && turn.startsWith("turn")) {
                val scheme = turn.substringBefore(':') // turn / turns
                // For "turns:u:p@h:3478" the scheme is "turns", auth is "u:p", rest is "h:3478"
                // and urls becomes "turns:h:3478". An auth with no colon gives an empty
                // credential.
                val auth = turn.substring(scheme.length + 1, authEnd)
                val rest = turn.substring(authEnd + 1)
                val user = auth.substringBefore(':')
                val cred = auth.substringAfter(':', "")
                add(
                    buildJsonObject {
                        put("urls", "$scheme:$rest")
                        put("username", user)
                        put("credential", cred)
                    },
                )
            } else {
                add(buildJsonObject { put("urls", turn) })
            }
        }
    }
