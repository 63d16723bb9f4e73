/*
 * A two-value result type whose only cases are SUCCESS and RETRY.
 */
package com.bravavio.aiows.android.box.filesync

enum class WorkerAdmissionOutcome { SUCCESS, RETRY }
