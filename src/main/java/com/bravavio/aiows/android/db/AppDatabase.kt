/*
 * Room database over the card and card-detail tables, with Payload fields stored through
 * Converters. getDatabase hands out one shared instance per process, built once by openAppDatabase
 * from the application context.
 */
package com.bravavio.aiows.android.db

import android.content.Context
import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import com.bravavio.aiows.android.db.dao.CardDetailEntityDao
import com.bravavio.aiows.android.db.dao.CardEntityDao
import com.bravavio.aiows.android.db.entity.CardDetailEntity
import com.bravavio.aiows.android.db.entity.CardEntity

@Database(
    entities = [
        CardEntity::class,
        CardDetailEntity::class,
    ],
    version = APP_DATABASE_VERSION,
    exportSchema = false
)
@TypeConverters(Converters::class)
abstract class AppDatabase : RoomDatabase() {

    abstract fun cardEntityDao(): CardEntityDao
    abstract fun cardDetailEntityDao(): CardDetailEntityDao

    companion object {
        /**
         * Volatile so a caller that skips the lock still sees an instance another thread has
         * published.
         */
        @Volatile
        private var instance: AppDatabase? = null

        fun getDatabase(context: Context): AppDatabase {
            return instance ?: synchronized(this) {
                // The second null check inside the lock stops two racing callers from each opening
                // a database.
                instance ?: openAppDatabase(context.applicationContext, APP_DATABASE_NAME).also {
                    instance = it
                }
            }
        }
    }

}
