/*
 * Supplies the database with its schema and its two DAOs. The open delegate creates, drops and
 * validates the home_card and card_detail_table tables. The invalidation tracker watches those
 * same two tables, and each DAO accessor builds its implementation once, on first use. No
 * auto-migrations or auto-migration specs are declared, so both lists handed back are empty.
 */
package com.bravavio.aiows.android.db;

import androidx.annotation.NonNull;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenDelegate;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.SQLite;
import androidx.sqlite.SQLiteConnection;

import com.bravavio.aiows.android.db.dao.CardDetailEntityDao;
import com.bravavio.aiows.android.db.dao.CardDetailEntityDao_Impl;
import com.bravavio.aiows.android.db.dao.CardEntityDao;
import com.bravavio.aiows.android.db.dao.CardEntityDao_Impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Room implementation of [AppDatabase], schema version 10: home_card and card_detail_table. */
@SuppressWarnings({"unchecked", "deprecation"})
public final class AppDatabase_Impl extends AppDatabase {
  // volatile, so the unlocked first check in cardEntityDao sees a fully built instance published
  // under the lock by another thread.
  private volatile CardEntityDao _cardEntityDao;

  private volatile CardDetailEntityDao _cardDetailEntityDao;

  @Override
  @NonNull
  protected RoomOpenDelegate createOpenDelegate() {
    // The identity hash is stored in room_master_table; a database written with another hash is
    // migrated or, as AppDatabase allows, rebuilt.
    final RoomOpenDelegate _openDelegate = new RoomOpenDelegate(10, "4b1d7c2e9a0f3e65d8c1b27a90e4f613", "9c90cfea1daef70c1e5996a2001f5b72") {
      @Override
      public void createAllTables(@NonNull final SQLiteConnection connection) {
        // Column names, types, NOT NULL flags and the card_id primary key must agree with the
        // expected TableInfo in onValidateSchema, or validation reports a mismatch.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `home_card` (`card_id` TEXT NOT NULL, `card_type` TEXT, `type` TEXT, `user_id` TEXT NOT NULL, `title` TEXT, `created_at` TEXT NOT NULL, `updated_at` TEXT, `embedding` TEXT, `payload` TEXT NOT NULL, `meeting_at` INTEGER NOT NULL, `recordingSource` INTEGER, PRIMARY KEY(`card_id`))");
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `card_detail_table` (`card_id` TEXT NOT NULL, `card_json` TEXT NOT NULL, `user_id` TEXT NOT NULL, `updated_at` INTEGER NOT NULL, PRIMARY KEY(`card_id`))");
        // The identity hash written here is what a later open compares to tell whether the stored
        // schema matches this one.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        SQLite.execSQL(connection, "INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '4b1d7c2e9a0f3e65d8c1b27a90e4f613')");
      }

      @Override
      public void dropAllTables(@NonNull final SQLiteConnection connection) {
        // Only the two entity tables are dropped. room_master_table stays, and the INSERT OR
        // REPLACE in createAllTables overwrites its row.
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `home_card`");
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `card_detail_table`");
      }

      @Override
      public void onCreate(@NonNull final SQLiteConnection connection) {
      }

      @Override
      public void onOpen(@NonNull final SQLiteConnection connection) {
        // Starts the invalidation tracker on this connection, so observers of these tables hear
        // about writes.
        internalInitInvalidationTracker(connection);
      }

      @Override
      public void onPreMigrate(@NonNull final SQLiteConnection connection) {
        // Removes full-text-search sync triggers before migrations change the tables.
        DBUtil.dropFtsSyncTriggers(connection);
      }

      @Override
      public void onPostMigrate(@NonNull final SQLiteConnection connection) {
      }

      @Override
      @NonNull
      public RoomOpenDelegate.ValidationResult onValidateSchema(
          @NonNull final SQLiteConnection connection) {
        // The expected home_card has eleven columns. The third Column argument marks NOT NULL, and
        // the fourth is the primary-key position: 1 for card_id, 0 for the rest. The nullability
        // of every column must match the stored table, or equals fails.
        final Map<String, TableInfo.Column> _columnsHomeCard = new HashMap<String, TableInfo.Column>(11);
        _columnsHomeCard.put("card_id", new TableInfo.Column("card_id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsHomeCard.put("card_type", new TableInfo.Column("card_type", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsHomeCard.put("type", new TableInfo.Column("type", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsHomeCard.put("user_id", new TableInfo.Column("user_id", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsHomeCard.put("title", new TableInfo.Column("title", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsHomeCard.put("created_at", new TableInfo.Column("created_at", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsHomeCard.put("updated_at", new TableInfo.Column("updated_at", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsHomeCard.put("embedding", new TableInfo.Column("embedding", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsHomeCard.put("payload", new TableInfo.Column("payload", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsHomeCard.put("meeting_at", new TableInfo.Column("meeting_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsHomeCard.put("recordingSource", new TableInfo.Column("recordingSource", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final Set<TableInfo.ForeignKey> _foreignKeysHomeCard = new HashSet<TableInfo.ForeignKey>(0);
        final Set<TableInfo.Index> _indicesHomeCard = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoHomeCard = new TableInfo("home_card", _columnsHomeCard, _foreignKeysHomeCard, _indicesHomeCard);
        // TableInfo.read collects the stored table's columns, foreign keys and indices, and equals
        // compares them with the expected description.
        final TableInfo _existingHomeCard = TableInfo.read(connection, "home_card");
        // Validation returns at the first mismatching table, so a broken home_card hides any
        // problem in card_detail_table.
        if (!_infoHomeCard.equals(_existingHomeCard)) {
          return new RoomOpenDelegate.ValidationResult(false, "home_card(com.bravavio.aiows.android.db.entity.CardEntity).\n"
                  + " Expected:\n" + _infoHomeCard + "\n"
                  + " Found:\n" + _existingHomeCard);
        }
        // The expected card_detail_table has four NOT NULL columns with card_id as primary key.
        // Its updated_at is INTEGER, unlike the TEXT updated_at of home_card.
        final Map<String, TableInfo.Column> _columnsCardDetailTable = new HashMap<String, TableInfo.Column>(4);
        _columnsCardDetailTable.put("card_id", new TableInfo.Column("card_id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCardDetailTable.put("card_json", new TableInfo.Column("card_json", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCardDetailTable.put("user_id", new TableInfo.Column("user_id", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCardDetailTable.put("updated_at", new TableInfo.Column("updated_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final Set<TableInfo.ForeignKey> _foreignKeysCardDetailTable = new HashSet<TableInfo.ForeignKey>(0);
        final Set<TableInfo.Index> _indicesCardDetailTable = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoCardDetailTable = new TableInfo("card_detail_table", _columnsCardDetailTable, _foreignKeysCardDetailTable, _indicesCardDetailTable);
        final TableInfo _existingCardDetailTable = TableInfo.read(connection, "card_detail_table");
        if (!_infoCardDetailTable.equals(_existingCardDetailTable)) {
          return new RoomOpenDelegate.ValidationResult(false, "card_detail_table(com.bravavio.aiows.android.db.entity.CardDetailEntity).\n"
                  + " Expected:\n" + _infoCardDetailTable + "\n"
                  + " Found:\n" + _existingCardDetailTable);
        }
        // Both tables match their expected descriptions.
        return new RoomOpenDelegate.ValidationResult(true, null);
      }
    };
    return _openDelegate;
  }

  @Override
  @NonNull
  protected InvalidationTracker createInvalidationTracker() {
    // There are no shadow tables and no views to map, so the tracker sees only the two named
    // tables.
    final Map<String, String> shadowTablesMap = new HashMap<String, String>(0);
    final Map<String, Set<String>> viewTablesMap = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, shadowTablesMap, viewTablesMap, "home_card","card_detail_table");
  }

  @Override
  public void clearAllTables() {
    // The false flag says the schema has no foreign keys, so none are deferred while both tables
    // are emptied.
    super.performClear(false, "home_card", "card_detail_table");
  }

  @Override
  @NonNull
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    // Each DAO is mapped to the type-converter classes its implementation reports needing.
    final Map<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(CardEntityDao.class, CardEntityDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(CardDetailEntityDao.class, CardDetailEntityDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  @NonNull
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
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

  @Override
  public CardEntityDao cardEntityDao() {
    // Double-checked creation: once the DAO is set, callers return without locking. The second
    // check under the lock keeps two threads from each building one.
    if (_cardEntityDao != null) {
      return _cardEntityDao;
    } else {
      synchronized(this) {
        if(_cardEntityDao == null) {
          _cardEntityDao = new CardEntityDao_Impl(this);
        }
        return _cardEntityDao;
      }
    }
  }

  @Override
  public CardDetailEntityDao cardDetailEntityDao() {
    // Same once-only creation for the card detail DAO, using the same lock on this object as
    // cardEntityDao.
    if (_cardDetailEntityDao != null) {
      return _cardDetailEntityDao;
    } else {
      synchronized(this) {
        if(_cardDetailEntityDao == null) {
          _cardDetailEntityDao = new CardDetailEntityDao_Impl(this);
        }
        return _cardDetailEntityDao;
      }
    }
  }
}
