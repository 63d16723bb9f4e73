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
