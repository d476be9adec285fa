package com.norrovo.p2pml.utils

import java.net.URI

object Utils {
    /** [url] resolved against [base]; an absolute [url] is returned as it is. */
    fun getAbsoluteUrl(base: String, url: String): String = URI(base).resolve(url.trim()).toString()
}
