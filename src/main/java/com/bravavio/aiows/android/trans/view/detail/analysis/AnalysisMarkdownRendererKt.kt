/*
 * Adds two helpers to TextView. One turns off auto-linking, link clicks and the movement method.
 * The other shows the source as literal text with links off, then queues reading-block binding
 * with the analysis translation when one is available.
 */
@file:JvmName("AnalysisMarkdownRendererKt")

package com.bravavio.aiows.android.trans.view.detail.analysis

import android.widget.TextView

import com.bravavio.aiows.android.trans.translation.TranslationReadingBlocks
import com.bravavio.aiows.android.trans.view.RecordingDetailV3Activity

internal fun TextView.disableAnalysisLinkInteraction() {
    autoLinkMask = 0
    linksClickable = false
    // With no movement method, the text's spans receive no touch or click handling.
    movementMethod = null
}

internal fun TextView.setLiteralAnalysisText(source: String) {
    disableAnalysisLinkInteraction()
    text = source
    val activity = context as? RecordingDetailV3Activity
    post {
        TranslationReadingBlocks.bind(
            original = this,
            source = source,
            translation = activity?.translationController?.translation("analysis", source),
            copyWholeBlock = false,
        )
    }
}
