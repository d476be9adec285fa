package com.norrovo.p2pml

import kotlinx.serialization.Serializable

/** An error reported by the core: its kind and message. */
@Serializable
data class JsError(
    val type: String,
    val message: String? = null,
)
