package com.bravavio.aiows.android.common.network

/**
 * Whether an ExecutionCard renders summary text or Markdown.
 */
enum class TranscriptCardContentMode {
    /** In the summary mode, cards show one-line summary data. */
    SUMMARY,

    /** In the full Markdown mode, cards render Markdown. */
    MARKDOWN,
}
