package com.bravavio.aiows.android.home.mr20

import android.app.Activity
import android.widget.LinearLayout
import android.widget.TextView
import com.bravavio.aiows.android.databinding.HomeCardLayoutBinding
import com.bravavio.aiows.android.databinding.ViewMr20DayBinding
import com.bravavio.aiows.android.db.entity.CardFileInfoEntity
import com.bravavio.aiows.android.home.bean.HomeCardTask

/**
 * Binds a day preview of timeline rows to ViewMr20DayBinding; each row points either at a cloud
 * card or at a local file, so one row layout serves both sources.
 */
class Mr20DayPreviewController(
    activity: Activity,
    private val binding: ViewMr20DayBinding,
) {
    /**
     * 时间轴行目标：区分云端本地文件
     */
    private sealed interface RowTarget {
        /**
         * A row target wraps exactly one source, and data class equality lets two targets be
         * compared by value.
         */
        data class Cloud(val card: HomeCardTask.Card) : RowTarget
        /**
         * Local rows carry the stored file entity instead of a card.
         */
        data class Local(val file: CardFileInfoEntity) : RowTarget
    }

    /**
     * 复用的时间轴行视图
     */
    private class TimelineRecordView(
        val root: LinearLayout,
        val label: TextView,
        val item: HomeCardLayoutBinding,
        val card: Mr20SelectableCard,
        var revision: Int = -1,
    )
}
