/*
 * Room database for the chat message cache and the conversation table at schema version 6, opened
 * through one lazily built instance per process. The first three migrations rebuild
 * cached_chat_messages by creating a new table, copying the rows, dropping the old table and
 * renaming the new one, because SQLite's ALTER TABLE cannot change a column type or the primary
 * key. The last two migrations only append nullable columns to chat_conversations. getInstance
 * registers every migration, so a file at any version from 1 to 5 is stepped forward one version
 * at a time up to 6.
 */
package com.bravavio.aiows.android.home.cache

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

@Database(
    entities = [CachedChatMessage::class, ConversationEntity::class],
    version = 6,
    exportSchema = false,
)
abstract class ChatCacheDatabase : RoomDatabase() {
    abstract fun chatMessageDao(): ChatMessageDao
    abstract fun conversationDao(): ConversationDao

    companion object {
        @Volatile
        private var instance: ChatCacheDatabase? = null

        // 1→2: messageId is rebuilt as a TEXT primary key.
        private val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // A new table is needed because messageId's type and the primary key cannot be
                // altered in place.
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS cached_chat_messages_new (
                        messageId TEXT NOT NULL PRIMARY KEY,
                        content_json TEXT NOT NULL,
                        card_id TEXT,
                        timestamp INTEGER NOT NULL
                    )
                    """.trimIndent(),
                )
                // CAST turns a non-text messageId into TEXT, for example integer 42 becomes '42',
                // so the new TEXT key keeps the same values.
                db.execSQL(
                    """
                    INSERT INTO cached_chat_messages_new (messageId, content_json, card_id, timestamp)
                    SELECT CAST(messageId AS TEXT), content_json, card_id, timestamp
                    FROM cached_chat_messages
                    """.trimIndent(),
                )
                // The old table is dropped only after the copy succeeds. The rename then gives the
                // new table the name that the entity and the DAO queries use.
                db.execSQL("DROP TABLE cached_chat_messages")
                db.execSQL("ALTER TABLE cached_chat_messages_new RENAME TO cached_chat_messages")
            }
        }

        // 2→3: card_id becomes NOT NULL (null backfilled to '') and part of the primary key.
        private val MIGRATION_2_3 = object : Migration(2, 3) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS cached_chat_messages_new (
                        messageId TEXT NOT NULL,
                        content_json TEXT NOT NULL,
                        card_id TEXT NOT NULL,
                        timestamp INTEGER NOT NULL,
                        PRIMARY KEY (messageId, card_id)
                    )
                    """.trimIndent(),
                )
                // COALESCE turns a null card_id into '' to satisfy the new NOT NULL column. OR
                // REPLACE makes any key collision overwrite the earlier row instead of aborting
                // the migration.
                db.execSQL(
                    """
                    INSERT OR REPLACE INTO cached_chat_messages_new (messageId, content_json, card_id, timestamp)
                    SELECT messageId, content_json, COALESCE(card_id, ''), timestamp
                    FROM cached_chat_messages
                    """.trimIndent(),
                )
                db.execSQL("DROP TABLE cached_chat_messages")
                db.execSQL("ALTER TABLE cached_chat_messages_new RENAME TO cached_chat_messages")
            }
        }

        // 3→4: messages are scoped by channel_id instead of card_id; adds the chat_conversations table.
        private val MIGRATION_3_4 = object : Migration(3, 4) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // channel_id is NOT NULL in the target schema, so legacy rows (no channel scope)
                // are backfilled to '' during copy.
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS cached_chat_messages_new (
                        messageId TEXT NOT NULL,
                        content_json TEXT NOT NULL,
                        channel_id TEXT NOT NULL,
                        timestamp INTEGER NOT NULL,
                        PRIMARY KEY (messageId, channel_id)
                    )
                    """.trimIndent(),
                )
                // Every row gets channel_id '' whatever its card_id was, so all legacy messages
                // land in one scope. Rows ('m1','a') and ('m1','b') under the old key both map to
                // ('m1',''), and OR REPLACE keeps only the one copied last.
                db.execSQL(
                    """
                    INSERT OR REPLACE INTO cached_chat_messages_new (messageId, content_json, channel_id, timestamp)
                    SELECT messageId, content_json, '', timestamp
                    FROM cached_chat_messages
                    """.trimIndent(),
                )
                db.execSQL("DROP TABLE cached_chat_messages")
                db.execSQL("ALTER TABLE cached_chat_messages_new RENAME TO cached_chat_messages")

                // New chat_conversations table.
                // Column shape MUST match ChatConversation entity.
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS chat_conversations (
                        channel_id TEXT NOT NULL,
                        title TEXT NOT NULL,
                        card_id TEXT NOT NULL,
                        created_at INTEGER NOT NULL,
                        updated_at INTEGER NOT NULL,
                        last_preview TEXT,
                        deleted_at INTEGER,
                        PRIMARY KEY (channel_id)
                    )
                    """.trimIndent(),
                )
                // The index on card_id serves lookups of conversations by card.
                db.execSQL("CREATE INDEX IF NOT EXISTS index_chat_conversations_card_id ON chat_conversations (card_id)")
            }
        }

        // 4→5: add title_source, last_message_at, card_title.
        private val MIGRATION_4_5 = object : Migration(4, 5) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // ADD COLUMN appends nullable columns, so existing rows read null and no table
                // rebuild is needed. last_message_at is declared TEXT here.
                db.execSQL("ALTER TABLE chat_conversations ADD COLUMN title_source TEXT")
                db.execSQL("ALTER TABLE chat_conversations ADD COLUMN last_message_at TEXT")
                db.execSQL("ALTER TABLE chat_conversations ADD COLUMN card_title TEXT")
            }
        }

        // 5→6: add source_type, device_id, device_name, device_model (all nullable).
        private val MIGRATION_5_6 = object : Migration(5, 6) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // All four columns start as null on existing rows. device_id is INTEGER and the
                // other three are TEXT.
                db.execSQL("ALTER TABLE chat_conversations ADD COLUMN source_type TEXT")
                db.execSQL("ALTER TABLE chat_conversations ADD COLUMN device_id INTEGER")
                db.execSQL("ALTER TABLE chat_conversations ADD COLUMN device_name TEXT")
                db.execSQL("ALTER TABLE chat_conversations ADD COLUMN device_model TEXT")
            }
        }

        // All migrations registered with the database builder.
        internal val MIGRATIONS: Array<Migration> = arrayOf(
            MIGRATION_1_2,
            MIGRATION_2_3,
            MIGRATION_3_4,
            MIGRATION_4_5,
            MIGRATION_5_6,
        )

        // Scope card_id of the home card; legacy rows were backfilled with '' (2→3 migration),
        // so changing this value would orphan existing rows.
        internal const val HOME_CARD_ID = ""

        /**
         * This uses double-checked locking. The first read returns an already built database
         * without locking. The second read, inside synchronized, stops two threads that both saw
         * null from each building a database.
         */
        fun getInstance(context: Context): ChatCacheDatabase {
            return instance ?: synchronized(this) {
                // The application context keeps the singleton from holding on to an Activity. With
                // all migrations added, a version-3 file runs 3→4, then 4→5, then 5→6 when it is
                // opened.
                instance ?: Room.databaseBuilder(
                    context.applicationContext,
                    ChatCacheDatabase::class.java,
                    "chat_cache_database",
                ).addMigrations(*MIGRATIONS).build().also { instance = it }
            }
        }
    }
}
