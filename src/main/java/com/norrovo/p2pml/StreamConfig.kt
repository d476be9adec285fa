/*
 * Serializable per-stream setting; an absent isP2PDisabled field decodes as null.
 */
package com.norrovo.p2pml

import kotlinx.serialization.Serializable

@Serializable
internal data class StreamConfig(
    val isP2PDisabled: Boolean? = null,
)
