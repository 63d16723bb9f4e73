package com.bravavio.aiows.android.box.device.prodemo

/** A pro live request answered with an HTTP error [status], with the server's error [code] if it sent one. */
class ProLiveHttpError(val status: Int, val code: String?) : Exception("HTTP $status${code?.let { " $it" }.orEmpty()}")
