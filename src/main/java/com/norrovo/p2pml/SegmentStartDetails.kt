/*
 * Pairs a SegmentDetails with a downloadSource string; peerId is optional and becomes null when
 * omitted.
 */
package com.norrovo.p2pml

import kotlinx.serialization.Serializable

@Serializable
data class SegmentStartDetails(
    val segment: SegmentDetails,
    val downloadSource: String,
    val peerId: String? = null,
)
