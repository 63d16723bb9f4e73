package com.bravavio.aiows.android.home.aichat

/** One clarification choice: its ID and a number of days. */
data class ClarificationChoice(val choiceId: String, val days: Int)
