/*
 * Pairs a stream type string with a JsError stored as warning; neither has a default.
 */
package com.norrovo.p2pml

import kotlinx.serialization.Serializable

@Serializable
internal data class TrackerWarningDetails(
    val streamType: String,
    val warning: JsError,
)
