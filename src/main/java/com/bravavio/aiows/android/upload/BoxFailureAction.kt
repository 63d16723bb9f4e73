/*
 * Two choices after a failure: retry it, or treat it as terminal.
 */
package com.bravavio.aiows.android.upload

enum class BoxFailureAction { RETRY, TERMINAL }
