/*
 * Sorts a poll result as running, terminal, a transient error or unauthorized.
 */
package com.bravavio.aiows.android.trans.view.detail.analysis

enum class PollOutcomeKind { RUNNING, TERMINAL, TRANSIENT_ERROR, UNAUTHORIZED }
