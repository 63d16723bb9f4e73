package com.bravavio.aiows.android.common.transcript

/**
 * Outcome of [TranscriptCompletenessJudge.judge]: keep the realtime transcript
 * or fall back to offline transcription.
 */
enum class Verdict { USE_REALTIME, GO_OFFLINE }
