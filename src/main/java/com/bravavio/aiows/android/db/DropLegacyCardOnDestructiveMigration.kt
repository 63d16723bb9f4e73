package com.bravavio.aiows.android.db

import androidx.room.RoomDatabase
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * Room 触发 destructive migration 时丢弃遗留的 `card` 表。
 */
internal object DropLegacyCardOnDestructiveMigration : RoomDatabase.Callback() {
    /**
     * IF EXISTS keeps this from failing when the card table is already gone or was never created.
     */
    override fun onDestructiveMigration(db: SupportSQLiteDatabase) {
        db.execSQL("DROP TABLE IF EXISTS `card`")
    }
}
