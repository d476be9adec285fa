/*
 * Serializable record pairing an integer requestId with the segmentUrl string it refers to.
 */
package com.norrovo.p2pml

import kotlinx.serialization.Serializable

@Serializable
data class SegmentRequest(
    val requestId: Int,
    val segmentUrl: String,
)
