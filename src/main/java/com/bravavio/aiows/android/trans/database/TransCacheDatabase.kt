/*
 * Room database holding the card and result cache tables, reached through one lazily built
 * process-wide instance that hands out the two DAOs.
 */
package com.bravavio.aiows.android.trans.database

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters

/**
 * Trans数据缓存数据库
 */
@Database(
    entities = [CachedCard::class, CachedResult::class],
    version = 1,
    exportSchema = false
)
@TypeConverters(Converters::class)
abstract class TransCacheDatabase : RoomDatabase() {
    abstract fun cardDao(): CardDao
    abstract fun resultDao(): ResultDao
    
    companion object {
        /**
         * Volatile makes a newly built instance visible to other threads on the unlocked first
         * check.
         */
        @Volatile
        private var INSTANCE: TransCacheDatabase? = null
        
        fun getInstance(context: Context): TransCacheDatabase {
            return INSTANCE ?: synchronized(this) {
                // The second check inside the lock stops two threads that both saw null from each
                // building a database.
                INSTANCE ?: run {
                    // Built from the application context so that a passed-in Activity is not
                    // retained. A schema version change without a migration drops and recreates
                    // the tables, which discards cached data.
                    val instance = Room.databaseBuilder(
                        context.applicationContext,
                        TransCacheDatabase::class.java,
                        "trans_cache_database"
                    )
                        .fallbackToDestructiveMigration()
                        .build()
                    INSTANCE = instance
                    instance
                }
            }
        }
    }
}
