/*
 * Lists the notice states a translation view can show, including none.
 */
package com.bravavio.aiows.android.trans.translation

enum class TranslationNotice { NONE, PENDING, SOURCE_CHANGED, FAILED }
