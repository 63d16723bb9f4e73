package com.bravavio.aiows.android.trans

/**
 * Time limit for the remote fetch when a cached copy exists.
 */
private const val REMOTE_DEADLINE_WITH_CACHE_MS = 8_000L
