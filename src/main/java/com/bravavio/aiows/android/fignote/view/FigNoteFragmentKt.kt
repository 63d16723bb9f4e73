package com.bravavio.aiows.android.fignote.view

// Undo grace window.
private const val UNDO_WINDOW_MS = 5000

// How long a local todo toggle stays locked.
private const val TODO_TOGGLE_LOCK_MS = 15_000L

/**
 * Separator placed between paragraphs when text is joined.
 */
private const val PARAGRAPH_BREAK = "\n\n"

/**
 * Separator placed between lines within a paragraph.
 */
private const val LINE_BREAK = "\n"
