package com.bravavio.aiows.android.trans.view.detail

/**
 * 转写身份：记录最近一次拉取到的原始 id。
 * - [onFetched] 返回 id 是否相对之前（或首次时相对 shown）发生了切换。
 * - [isCurrent] 判断 rawId 是否为当前 id（尚未拉取过时以 shown 为准）。
 */
class TranscriptIdentity {
    private var latest: String? = null

    fun onFetched(rawId: String?, shown: String?): Boolean {
        val id = rawId.takeUnless { it.isNullOrBlank() } ?: return false
        val previous = latest ?: shown.takeUnless { it.isNullOrBlank() }
        latest = id
        // A first fetch with neither a previous nor a shown id reports no switch. A blank rawId
        // returns false and leaves latest unchanged.
        return previous != null && previous != id
    }

    fun isCurrent(rawId: String, shown: String?): Boolean = rawId == (latest ?: shown)
}
