/*
 * Pairs a stream type string with a JsError; both are required when decoding.
 */
package com.norrovo.p2pml

import kotlinx.serialization.Serializable

@Serializable
internal data class TrackerErrorDetails(
    val streamType: String,
    val error: JsError,
)
