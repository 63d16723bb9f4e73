package com.bravavio.aiows.android.common.network.componentanalysis

/** Error code reported when the AI analysis quota is exhausted. */
const val AI_ANALYSIS_EXHAUSTED_CODE = "quota/ai-analysis-exhausted"
