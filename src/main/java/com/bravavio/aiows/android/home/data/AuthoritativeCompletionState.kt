package com.bravavio.aiows.android.home.data

/**
 * Final outcome of an authoritative operation: completed, failed or interrupted.
 */
internal enum class AuthoritativeCompletionState { COMPLETED, FAILED, INTERRUPTED }
