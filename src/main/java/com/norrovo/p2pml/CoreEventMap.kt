package com.norrovo.p2pml

/** The core's events, each with the type of the details its listeners receive. */
sealed class CoreEventMap<T> {
    object OnChunkDownloaded : CoreEventMap<ChunkDownloadedDetails>()
    object OnChunkUploaded : CoreEventMap<ChunkUploadedDetails>()
    object OnSegmentLoaded : CoreEventMap<SegmentLoadDetails>()
    object OnPeerConnect : CoreEventMap<PeerDetails>()
    object OnPeerClose : CoreEventMap<PeerDetails>()
}

/** Bytes of a segment received, from "http" or "p2p". */
data class ChunkDownloadedDetails(val bytesLength: Long, val downloadSource: String, val peerId: String? = null)

/** Bytes sent to a peer. */
data class ChunkUploadedDetails(val bytesLength: Long, val peerId: String)

/** A whole segment loaded. */
data class SegmentLoadDetails(val segmentUrl: String, val bytesLength: Long, val downloadSource: String)

/** A peer of the swarm. */
data class PeerDetails(val peerId: String, val streamType: String)
