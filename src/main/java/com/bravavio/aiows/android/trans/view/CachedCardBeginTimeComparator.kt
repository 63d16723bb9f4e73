package com.bravavio.aiows.android.trans.view

/** Orders cached cards by beginTime; a missing beginTime counts as 0. */
internal class CachedCardBeginTimeComparator : Comparator<com.bravavio.aiows.android.trans.bean.AudioCardTask.Card> {
    /**
     * Missing beginTime compares as 0, placing such cards ahead of any with a positive time.
     */
    override fun compare(a: com.bravavio.aiows.android.trans.bean.AudioCardTask.Card, b: com.bravavio.aiows.android.trans.bean.AudioCardTask.Card) =
        (a.beginTime ?: 0L).compareTo(b.beginTime ?: 0L)
}
