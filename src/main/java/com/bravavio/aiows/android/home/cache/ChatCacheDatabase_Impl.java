/*
 * Room's concrete chat cache database, at schema version 6, holding two tables:
 * cached_chat_messages and conversations. The open delegate creates the tables, drops them for a
 * destructive rebuild, and validates the live schema against the expected column sets. The
 * invalidation tracker watches both tables so that observers re-query after writes. The two DAOs
 * are built lazily, one instance per database, and share this object as their RoomDatabase.
 */
package com.bravavio.aiows.android.home.cache;

import androidx.annotation.NonNull;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenDelegate;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.SQLite;
import androidx.sqlite.SQLiteConnection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings({"unchecked", "deprecation"})
public final class ChatCacheDatabase_Impl extends ChatCacheDatabase {
  private volatile ChatMessageDao _chatMessageDao;

  private volatile ConversationDao _conversationDao;

  @Override
  @NonNull
  protected RoomOpenDelegate createOpenDelegate() {
    // The arguments are the schema version, the identity hash stored in room_master_table, and a
    // legacy hash. Room compares the stored hash on open to detect a schema that does not match.
    final RoomOpenDelegate _openDelegate = new RoomOpenDelegate(6, "5b1f0c2e7a9d4e3f8c6b2a1d0e9f8a7b", "c396254128eb6cced3ef02d712417c10") {
      @Override
      public void createAllTables(@NonNull final SQLiteConnection connection) {
        // The key is the pair of messageId and channel_id, so the same message id can be cached
        // once per channel. A REPLACE insert overwrites only when both match.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `cached_chat_messages` (`messageId` TEXT NOT NULL, `content_json` TEXT NOT NULL, `channel_id` TEXT NOT NULL, `timestamp` INTEGER NOT NULL, PRIMARY KEY(`messageId`, `channel_id`))");
        // Only the first five columns are NOT NULL; lastPreview through deviceModel may hold NULL.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `conversations` (`channelId` TEXT NOT NULL, `title` TEXT NOT NULL, `cardId` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, `lastPreview` TEXT, `deletedAt` INTEGER, `titleSource` TEXT, `lastMessageAt` TEXT, `cardTitle` TEXT, `sourceType` TEXT, `deviceId` INTEGER, `deviceName` TEXT, `deviceModel` TEXT, PRIMARY KEY(`channelId`))");
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // The row with id 42 holds this schema's identity hash, and it must equal the hash given
        // to the open delegate above.
        SQLite.execSQL(connection, "INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '5b1f0c2e7a9d4e3f8c6b2a1d0e9f8a7b')");
      }

      @Override
      public void dropAllTables(@NonNull final SQLiteConnection connection) {
        // Only the two entity tables are dropped; room_master_table stays and is rewritten when
        // createAllTables runs again.
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `cached_chat_messages`");
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `conversations`");
      }

      @Override
      public void onCreate(@NonNull final SQLiteConnection connection) {
      }

      @Override
      public void onOpen(@NonNull final SQLiteConnection connection) {
        // The tracker must be set up on every open, or flows and observers over these tables would
        // never be told of changes.
        internalInitInvalidationTracker(connection);
      }

      @Override
      public void onPreMigrate(@NonNull final SQLiteConnection connection) {
        DBUtil.dropFtsSyncTriggers(connection);
      }

      @Override
      public void onPostMigrate(@NonNull final SQLiteConnection connection) {
      }

      @Override
      @NonNull
      public RoomOpenDelegate.ValidationResult onValidateSchema(
          @NonNull final SQLiteConnection connection) {
        final Map<String, TableInfo.Column> _columnsCachedChatMessages = new HashMap<String, TableInfo.Column>(4);
        // The arguments are name, type, NOT NULL, position in the primary key (0 means not part of
        // it), default and origin. messageId at 1 and channel_id at 2 describe the composite key.
        _columnsCachedChatMessages.put("messageId", new TableInfo.Column("messageId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCachedChatMessages.put("content_json", new TableInfo.Column("content_json", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCachedChatMessages.put("channel_id", new TableInfo.Column("channel_id", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCachedChatMessages.put("timestamp", new TableInfo.Column("timestamp", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final Set<TableInfo.ForeignKey> _foreignKeysCachedChatMessages = new HashSet<TableInfo.ForeignKey>(0);
        final Set<TableInfo.Index> _indicesCachedChatMessages = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoCachedChatMessages = new TableInfo("cached_chat_messages", _columnsCachedChatMessages, _foreignKeysCachedChatMessages, _indicesCachedChatMessages);
        // The existing table is read from the live connection and must match in columns, foreign
        // keys and indices.
        final TableInfo _existingCachedChatMessages = TableInfo.read(connection, "cached_chat_messages");
        if (!_infoCachedChatMessages.equals(_existingCachedChatMessages)) {
          // A mismatch returns false with an expected and found description, and Room then refuses
          // to open the database with that message.
          return new RoomOpenDelegate.ValidationResult(false, "cached_chat_messages(com.bravavio.aiows.android.home.cache.CachedChatMessage).\n"
                  + " Expected:\n" + _infoCachedChatMessages + "\n"
                  + " Found:\n" + _existingCachedChatMessages);
        }
        // The capacity of 14 matches the number of columns put below.
        final Map<String, TableInfo.Column> _columnsConversations = new HashMap<String, TableInfo.Column>(14);
        _columnsConversations.put("channelId", new TableInfo.Column("channelId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsConversations.put("title", new TableInfo.Column("title", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsConversations.put("cardId", new TableInfo.Column("cardId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsConversations.put("createdAt", new TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsConversations.put("updatedAt", new TableInfo.Column("updatedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsConversations.put("lastPreview", new TableInfo.Column("lastPreview", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsConversations.put("deletedAt", new TableInfo.Column("deletedAt", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsConversations.put("titleSource", new TableInfo.Column("titleSource", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsConversations.put("lastMessageAt", new TableInfo.Column("lastMessageAt", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsConversations.put("cardTitle", new TableInfo.Column("cardTitle", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsConversations.put("sourceType", new TableInfo.Column("sourceType", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsConversations.put("deviceId", new TableInfo.Column("deviceId", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsConversations.put("deviceName", new TableInfo.Column("deviceName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsConversations.put("deviceModel", new TableInfo.Column("deviceModel", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final Set<TableInfo.ForeignKey> _foreignKeysConversations = new HashSet<TableInfo.ForeignKey>(0);
        final Set<TableInfo.Index> _indicesConversations = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoConversations = new TableInfo("conversations", _columnsConversations, _foreignKeysConversations, _indicesConversations);
        final TableInfo _existingConversations = TableInfo.read(connection, "conversations");
        // A nullability or type change in any column fails validation here just as a missing
        // column would.
        if (!_infoConversations.equals(_existingConversations)) {
          return new RoomOpenDelegate.ValidationResult(false, "conversations(com.bravavio.aiows.android.home.cache.ConversationEntity).\n"
                  + " Expected:\n" + _infoConversations + "\n"
                  + " Found:\n" + _existingConversations);
        }
        // Both tables match, so the schema is accepted.
        return new RoomOpenDelegate.ValidationResult(true, null);
      }
    };
    return _openDelegate;
  }

  @Override
  @NonNull
  protected InvalidationTracker createInvalidationTracker() {
    // There are no FTS shadow tables and no views, so both maps are empty and only the two named
    // tables are tracked.
    final Map<String, String> shadowTablesMap = new HashMap<String, String>(0);
    final Map<String, Set<String>> viewTablesMap = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, shadowTablesMap, viewTablesMap, "cached_chat_messages","conversations");
  }

  @Override
  public void clearAllTables() {
    // The false flag says no foreign keys are declared, so the clear deletes the two tables
    // without foreign key checks.
    super.performClear(false, "cached_chat_messages", "conversations");
  }

  @Override
  @NonNull
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    // Each DAO maps to its own converter list, and both lists are empty here.
    final Map<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(ChatMessageDao.class, ChatMessageDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(ConversationDao.class, ConversationDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  @NonNull
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    // No auto migrations are declared, so this set and the list below stay empty.
    final Set<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  @Override
  @NonNull
  public List<Migration> getAutoMigrations(
      @NonNull final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    final List<Migration> _autoMigrations = new ArrayList<Migration>();
    return _autoMigrations;
  }

  // The DAO is created lazily with double-checked locking. The volatile field lets later callers
  // skip the lock once it is set, and the synchronized check stops two threads from building two
  // instances.
  @Override
  public ChatMessageDao chatMessageDao() {
    if (_chatMessageDao != null) {
      return _chatMessageDao;
    } else {
      synchronized(this) {
        if(_chatMessageDao == null) {
          _chatMessageDao = new ChatMessageDao_Impl(this);
        }
        return _chatMessageDao;
      }
    }
  }

  @Override
  public ConversationDao conversationDao() {
    if (_conversationDao != null) {
      return _conversationDao;
    } else {
      synchronized(this) {
        // Rechecked inside the lock because another thread may have created the DAO between the
        // first check and entering the lock.
        if(_conversationDao == null) {
          _conversationDao = new ConversationDao_Impl(this);
        }
        return _conversationDao;
      }
    }
  }
}
