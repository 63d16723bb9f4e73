package com.bravavio.aiows.android.subscription

/** The numeric benefits surfaced for a plan tier. */
enum class PlanBenefitKind { TRANSCRIPTION_MINUTES, AI_CHATS, AI_ANALYSES }
