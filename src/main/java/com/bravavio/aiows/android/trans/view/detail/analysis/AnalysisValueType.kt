/*
 * Names the two forms an analysis value can take: text or Markdown.
 */
package com.bravavio.aiows.android.trans.view.detail.analysis

enum class AnalysisValueType { TEXT, MARKDOWN }
