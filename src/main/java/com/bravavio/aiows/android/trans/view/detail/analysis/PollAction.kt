/*
 * Names the five next steps after a poll: continue, dispatch, or fail three ways.
 */
package com.bravavio.aiows.android.trans.view.detail.analysis

internal enum class PollAction { CONTINUE, DISPATCH, FAIL_TIMEOUT, FAIL_ERROR, FAIL_UNAUTHORIZED }
