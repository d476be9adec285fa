package com.norrovo.p2pml.parser

import com.norrovo.p2pml.logger.Logger

data class P2PManifestMetadata(
    val swarmId: String?,
    val trackers: List<String>,
    val stunServers: List<String>,
    val turnServers: List<String>,
    val httpWindowMs: Long?,
    val p2pWindowMs: Long?,
    val statsUrl: String?,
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
