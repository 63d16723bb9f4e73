/*
 * Gates fetches per key. beginFetchIfNeeded allows a start only for a key that is neither loaded
 * nor in flight. markLoaded blocks later starts, onFinished clears the in-flight mark, and forget
 * allows a refetch.
 */
package com.bravavio.aiows.android.trans.view.detail

import java.util.Collections

/** Tracks loaded and in-flight keys so each key is fetched once until it is forgotten. */
class TranscriptRefreshGuard {
    private val loaded = Collections.synchronizedSet(mutableSetOf<String>())
    private val inflight = Collections.synchronizedSet(mutableSetOf<String>())

    fun beginFetchIfNeeded(key: String): Boolean = synchronized(this) {
        // add returns false for a duplicate, so only one of several concurrent callers for a key
        // gets true.
        if (key in loaded) false else inflight.add(key)
    }
    fun markLoaded(key: String) { synchronized(this) { loaded.add(key) } }
    fun onFinished(key: String) { synchronized(this) { inflight.remove(key) } }
    fun forget(key: String) { loaded.remove(key) }
    internal fun isLoaded(key: String): Boolean = key in loaded
    internal fun isInflight(key: String): Boolean = key in inflight
}
