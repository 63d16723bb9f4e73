/*
 * Holds one card, optional audio reference, export options and optional analysis, and works as a
 * no-argument Boolean function reporting whether the controller treats that combination as
 * current.
 */
package com.bravavio.aiows.android.trans.view.detail

import com.bravavio.aiows.android.common.network.bean.AudioRefData
import com.bravavio.aiows.android.common.network.bean.CardVo
import com.bravavio.aiows.android.trans.export.ExportAnalysis
import com.bravavio.aiows.android.trans.export.TextExportOptions

internal class DetailExportCurrentCheck(
    private val controller: DetailExportController,
    private val card: CardVo,
    private val ref: AudioRefData?,
    private val options: TextExportOptions,
    private val analysis: ExportAnalysis?,
) : () -> Boolean {
    /**
     * Nothing is cached, so each call asks the controller again.
     */
    override fun invoke(): Boolean = controller.isCurrent(card, ref, options, analysis)
}
