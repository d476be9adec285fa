/*
 * Derives byte ranges and URLs from HLS media playlist segments. getRuntimeUrl joins the resolved
 * URL with the segment's byte range, so byte-range parts of one file get distinct strings.
 */
package com.norrovo.p2pml.parser

import androidx.media3.exoplayer.hls.playlist.HlsMediaPlaylist
import com.norrovo.p2pml.ByteRange
import com.norrovo.p2pml.utils.Utils

internal fun HlsMediaPlaylist.Segment.getByteRange(): ByteRange? {
  // A length of -1 means the segment has no byte range. The end is inclusive, so offset 100 and
  // length 50 give 100-149.
  return if (byteRangeLength != -1L) {
    ByteRange(start = byteRangeOffset, end = byteRangeOffset + byteRangeLength - 1)
  } else {
    null
  }
}

/**
 * Resolves the segment URL against [baseUrl].
 */
internal fun HlsMediaPlaylist.Segment.getAbsoluteUrl(baseUrl: String): String =
  Utils.getAbsoluteUrl(baseUrl, this.url)

internal fun HlsMediaPlaylist.Segment.getRuntimeUrl(baseUrl: String): String {
  val absoluteUrl = getAbsoluteUrl(baseUrl)
  // Without a range, the plain absolute URL is returned. With one, the result has the form
  // "url|100-149".
  val byteRange = getByteRange() ?: return absoluteUrl
  return "$absoluteUrl|${byteRange.start}-${byteRange.end}"
}
