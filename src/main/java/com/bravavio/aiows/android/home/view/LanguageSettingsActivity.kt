package com.bravavio.aiows.android.home.view

/**
 * Server deadline of 15000 ms, i.e. 15 seconds.
 */
private const val SERVER_DEADLINE_MS = 15000L
