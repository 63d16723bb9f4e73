/*
 * Pairs a meeting join URL with its task ID as value data.
 */
package com.bravavio.aiows.android.common.alibaba

data class RealtimeMeeting(val joinUrl: String, val taskId: String)
