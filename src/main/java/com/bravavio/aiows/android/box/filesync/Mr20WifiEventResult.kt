/*
 * Reports an event's outcome: accepted, ignored as stale, or failed.
 */
package com.bravavio.aiows.android.box.filesync

internal enum class Mr20WifiEventResult { ACCEPTED, IGNORED_STALE, FAILED }
