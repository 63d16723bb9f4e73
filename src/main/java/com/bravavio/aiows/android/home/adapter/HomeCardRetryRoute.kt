/*
 * Lists the outcomes HomeCardRetryRouter can choose when retrying a card.
 */
package com.bravavio.aiows.android.home.adapter

internal enum class HomeCardRetryRoute {
    NOT_RETRYABLE,
    CONSENT_REQUIRED,
    PHONE_AI,
    DEVICE_FILE_SYNC,
}
