package com.bravavio.aiows.android.common.dialog

/** Thrown when AI data-processing consent has not been given. */
class AiConsentRequiredException : IllegalStateException("AI data consent required")
