/*
 * Carries a feedback submission: a required rating plus an optional reason and detail.
 */
package com.bravavio.aiows.android.common.network.bean

data class MessageFeedbackRequest(
    val rating: String,
    val reason: String? = null,
    val detail: String? = null
)
