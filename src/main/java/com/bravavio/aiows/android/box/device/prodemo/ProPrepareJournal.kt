/*
 * Persists a pending prepare Entry that read returns singly and clear removes by request id; the
 * Boolean results report whether the store succeeded.
 */
package com.bravavio.aiows.android.box.device.prodemo

interface ProPrepareJournal {
    data class Entry(
        val requestId: String,
        val mode: String,
        val target: String?,
        val meetingId: String?,
        val source: String? = null,
    )

    fun read(): Entry?

    fun save(entry: Entry): Boolean

    fun clear(requestId: String): Boolean

    /**
     * No-op store: saves and clears succeed, but nothing is ever read back.
     */
    object None : ProPrepareJournal {
        override fun read(): Entry? = null

        override fun save(entry: Entry): Boolean = true

        override fun clear(requestId: String): Boolean = true
    }

    /**
     * Failing store: writes report false, and read throws IllegalStateException.
     */
    object Unavailable : ProPrepareJournal {
        override fun read(): Entry = error("prepare journal unavailable")

        override fun save(entry: Entry): Boolean = false

        override fun clear(requestId: String): Boolean = false
    }
}
