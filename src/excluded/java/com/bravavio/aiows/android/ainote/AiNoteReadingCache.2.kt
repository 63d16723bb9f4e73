package com.bravavio.aiows.android.ainote

import java.io.IOException
import retrofit2.HttpException

/**
 * Completed reading results, kept by read scope and separate from display state.
 */
class AiNoteReadingCache {
    private val cache=AiNoteResultCache<AiNoteReadScope,String>()

    fun get(scope:AiNoteReadScope): String?=cache.get(scope)

    fun store(scope:AiNoteReadScope,reading:String){cache.store(scope,reading)}

    fun clear()=cache.clear()
}

val aiNoteReadyReadings=AiNoteReadingCache()

// Keeps every field except the last one, which is reset to 0.
internal fun AiNoteReadScope.nameTargetIdentity():AiNoteReadScope=copy(requestedAtMillis=0L)

/**
 * Walks the cause chain at most 8 deep, so a cyclic or very long chain still ends.
 */
private fun readingCauses(error:Throwable):List<Throwable> =
    generateSequence(error){it.cause}.take(8).toList()

/**
 * True when any HTTP error in the chain is 401, 403 or 404, which retrying will not change.
 */
internal fun aiNoteAccessFailure(error:Throwable):Boolean =
    readingCauses(error).filterIsInstance<HttpException>().any {it.code() in setOf(401,403,404)}

internal fun aiNoteTemporaryFailure(error:Throwable):Boolean {
    val http=readingCauses(error).filterIsInstance<HttpException>().firstOrNull()
    // The first HTTP error decides: only 408, 429 and 5xx count as temporary, so an I/O cause
    // alongside a 404 is not retried.
    if (http!=null) return http.code() in setOf(408,429) || http.code() in 500..599
    // With no HTTP error, any I/O cause counts, including AiNoteRequestTimeout.
    return readingCauses(error).any {it is java.io.IOException}
}
