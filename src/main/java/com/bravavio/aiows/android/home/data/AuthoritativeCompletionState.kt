/*
 * The three final outcomes: completed, failed or interrupted.
 */
package com.bravavio.aiows.android.home.data

enum class AuthoritativeCompletionState { COMPLETED, FAILED, INTERRUPTED }
