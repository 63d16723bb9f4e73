/*
 * Exposes transcribe languages, a card detail, and a submit that takes an optional language code.
 */
package com.bravavio.aiows.android.trans.retranscribe

import com.bravavio.aiows.android.common.network.bean.CardVo
import com.bravavio.aiows.android.trans.language.TranscribeLanguage

interface RetranscribeFixture {
    val languages: List<TranscribeLanguage>

    fun detail(): CardVo

    fun submit(language: String?): RetranscribeSubmitResult
}
