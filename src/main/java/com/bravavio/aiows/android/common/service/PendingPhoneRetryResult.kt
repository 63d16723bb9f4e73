package com.bravavio.aiows.android.common.service

/** The outcome of [PendingPhoneCards.retryUpload]. */
enum class PendingPhoneRetryResult { QUEUED, SOURCE_MISSING, ACCOUNT_INVALID, UNAVAILABLE }
