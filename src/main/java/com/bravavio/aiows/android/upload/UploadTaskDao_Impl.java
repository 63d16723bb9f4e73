/*
 * Stores upload tasks in the SQLite table upload_tasks through Room and exposes each query as a
 * Kotlin suspend function. Writes of a whole UploadTaskEntity go through two adapters built once
 * in the constructor: an INSERT OR REPLACE adapter and an UPDATE OR ABORT adapter keyed on taskId.
 * The other methods each prepare one SQL statement, bind the caller's values in placeholder order,
 * and either map result rows back into UploadTaskEntity objects or change status, retry_count,
 * failure_reason, ownership or key columns in place. Every method runs its block through
 * DBUtil.performSuspending on the shared RoomDatabase. Reads run read-only without a transaction,
 * and writes run inside a transaction. The status strings PENDING, UPLOADING and OSS_UPLOADED are
 * written literally into several queries, so those queries and the status values callers pass in
 * must stay in step.
 */
package com.bravavio.aiows.android.upload;

import androidx.annotation.NonNull;
import androidx.room.EntityDeleteOrUpdateAdapter;
import androidx.room.EntityInsertAdapter;
import androidx.room.RoomDatabase;
import androidx.room.util.DBUtil;
import androidx.room.util.SQLiteConnectionUtil;
import androidx.room.util.SQLiteStatementUtil;
import androidx.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

/**
 * Implements UploadTaskDao against a single RoomDatabase. Each interface method takes a
 * Continuation, so Kotlin callers see it as a suspend function. The Object it returns is either
 * the finished result or the coroutine suspension marker, as the Kotlin coroutine convention
 * requires.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class UploadTaskDao_Impl implements UploadTaskDao {
  // Database handle passed to every DBUtil.performSuspending call. The helper obtains a connection
  // from it, so no method here holds a connection beyond its own block.
  private final RoomDatabase __db;

  // Writes one full UploadTaskEntity as a single row. It is created once in the constructor and
  // reused by insert, so its SQL text and bind logic are shared across calls.
  private final EntityInsertAdapter<UploadTaskEntity> __insertAdapterOfUploadTaskEntity;

  // Rewrites every column of the row whose taskId matches the entity. update uses it, and its bind
  // order must match the 20 placeholders in its query.
  private final EntityDeleteOrUpdateAdapter<UploadTaskEntity> __updateAdapterOfUploadTaskEntity;

  // Builds both entity adapters once, up front. Each adapter pairs a fixed SQL string with a bind
  // method that fills the statement from an entity at the time of the call.
  public UploadTaskDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertAdapterOfUploadTaskEntity = new EntityInsertAdapter<UploadTaskEntity>() {
      @Override
      @NonNull
      protected String createQuery() {
        // INSERT OR REPLACE makes SQLite delete any existing row that conflicts on a uniqueness
        // constraint before inserting, so a repeated insert replaces the row instead of failing.
        // The 19 column names appear in the same order as bind indices 1 to 19 below. Adding a
        // column means adding it here and in bind at the matching position.
        return "INSERT OR REPLACE INTO `upload_tasks` (`taskId`,`local_file_path`,`card_id`,`status`,`cloud_url`,`retry_count`,`failure_reason`,`file_size_bytes`,`md5_checksum`,`created_at`,`updated_at`,`upload_type`,`object_key`,`recording_session_id`,`note`,`recording_source`,`upload_owner`,`owned_upload_id`,`upload_content_type`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      // Copies the entity into the placeholders. Bind indices start at 1, and each nullable text
      // getter becomes SQL NULL when it returns null, so the table keeps NULL rather than an empty
      // string.
      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final UploadTaskEntity entity) {
        if (entity.getTaskId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindText(1, entity.getTaskId());
        }
        if (entity.getLocalFilePath() == null) {
          statement.bindNull(2);
        } else {
          statement.bindText(2, entity.getLocalFilePath());
        }
        if (entity.getCardId() == null) {
          statement.bindNull(3);
        } else {
          statement.bindText(3, entity.getCardId());
        }
        if (entity.getStatus() == null) {
          statement.bindNull(4);
        } else {
          statement.bindText(4, entity.getStatus());
        }
        if (entity.getCloudUrl() == null) {
          statement.bindNull(5);
        } else {
          statement.bindText(5, entity.getCloudUrl());
        }
        // retry_count is a primitive int, so it is bound directly as a long with no null check.
        statement.bindLong(6, entity.getRetryCount());
        if (entity.getFailureReason() == null) {
          statement.bindNull(7);
        } else {
          statement.bindText(7, entity.getFailureReason());
        }
        // file_size_bytes, created_at and updated_at come from primitive longs and are always
        // bound as numbers, never NULL.
        statement.bindLong(8, entity.getFileSizeBytes());
        if (entity.getMd5Checksum() == null) {
          statement.bindNull(9);
        } else {
          statement.bindText(9, entity.getMd5Checksum());
        }
        statement.bindLong(10, entity.getCreatedAt());
        statement.bindLong(11, entity.getUpdatedAt());
        if (entity.getUploadType() == null) {
          statement.bindNull(12);
        } else {
          statement.bindText(12, entity.getUploadType());
        }
        if (entity.getObjectKey() == null) {
          statement.bindNull(13);
        } else {
          statement.bindText(13, entity.getObjectKey());
        }
        if (entity.getRecordingSessionId() == null) {
          statement.bindNull(14);
        } else {
          statement.bindText(14, entity.getRecordingSessionId());
        }
        if (entity.getNote() == null) {
          statement.bindNull(15);
        } else {
          statement.bindText(15, entity.getNote());
        }
        // recording_source is a nullable Integer. The null check must run before bindLong, because
        // bindLong takes a primitive and unboxing a null Integer would throw a
        // NullPointerException.
        if (entity.getRecordingSource() == null) {
          statement.bindNull(16);
        } else {
          statement.bindLong(16, entity.getRecordingSource());
        }
        // The three ownership columns at indices 17 to 19 are the same ones saveOwnedGrant changes
        // on its own. A full insert therefore also overwrites any ownership already stored for a
        // replaced row.
        if (entity.getUploadOwner() == null) {
          statement.bindNull(17);
        } else {
          statement.bindText(17, entity.getUploadOwner());
        }
        if (entity.getOwnedUploadId() == null) {
          statement.bindNull(18);
        } else {
          statement.bindText(18, entity.getOwnedUploadId());
        }
        if (entity.getUploadContentType() == null) {
          statement.bindNull(19);
        } else {
          statement.bindText(19, entity.getUploadContentType());
        }
      }
    };
    // Writes all 19 columns back for the row found by the entity's own taskId, which is bound a
    // second time as the WHERE value.
    this.__updateAdapterOfUploadTaskEntity = new EntityDeleteOrUpdateAdapter<UploadTaskEntity>() {
      @Override
      @NonNull
      protected String createQuery() {
        // UPDATE OR ABORT stops the statement and rolls back its change if a constraint is
        // violated. Placeholders 1 to 19 are the SET values, in the same order as the insert
        // adapter, and placeholder 20 is the WHERE key. taskId is also in the SET list, so it is
        // rewritten with the same value.
        return "UPDATE OR ABORT `upload_tasks` SET `taskId` = ?,`local_file_path` = ?,`card_id` = ?,`status` = ?,`cloud_url` = ?,`retry_count` = ?,`failure_reason` = ?,`file_size_bytes` = ?,`md5_checksum` = ?,`created_at` = ?,`updated_at` = ?,`upload_type` = ?,`object_key` = ?,`recording_session_id` = ?,`note` = ?,`recording_source` = ?,`upload_owner` = ?,`owned_upload_id` = ?,`upload_content_type` = ? WHERE `taskId` = ?";
      }

      // Binds in exactly the order of the insert adapter for indices 1 to 19 and then appends the
      // key. Reordering either query without changing this method would store values in the wrong
      // columns.
      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final UploadTaskEntity entity) {
        if (entity.getTaskId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindText(1, entity.getTaskId());
        }
        if (entity.getLocalFilePath() == null) {
          statement.bindNull(2);
        } else {
          statement.bindText(2, entity.getLocalFilePath());
        }
        if (entity.getCardId() == null) {
          statement.bindNull(3);
        } else {
          statement.bindText(3, entity.getCardId());
        }
        if (entity.getStatus() == null) {
          statement.bindNull(4);
        } else {
          statement.bindText(4, entity.getStatus());
        }
        if (entity.getCloudUrl() == null) {
          statement.bindNull(5);
        } else {
          statement.bindText(5, entity.getCloudUrl());
        }
        statement.bindLong(6, entity.getRetryCount());
        if (entity.getFailureReason() == null) {
          statement.bindNull(7);
        } else {
          statement.bindText(7, entity.getFailureReason());
        }
        statement.bindLong(8, entity.getFileSizeBytes());
        if (entity.getMd5Checksum() == null) {
          statement.bindNull(9);
        } else {
          statement.bindText(9, entity.getMd5Checksum());
        }
        statement.bindLong(10, entity.getCreatedAt());
        statement.bindLong(11, entity.getUpdatedAt());
        if (entity.getUploadType() == null) {
          statement.bindNull(12);
        } else {
          statement.bindText(12, entity.getUploadType());
        }
        if (entity.getObjectKey() == null) {
          statement.bindNull(13);
        } else {
          statement.bindText(13, entity.getObjectKey());
        }
        if (entity.getRecordingSessionId() == null) {
          statement.bindNull(14);
        } else {
          statement.bindText(14, entity.getRecordingSessionId());
        }
        if (entity.getNote() == null) {
          statement.bindNull(15);
        } else {
          statement.bindText(15, entity.getNote());
        }
        if (entity.getRecordingSource() == null) {
          statement.bindNull(16);
        } else {
          statement.bindLong(16, entity.getRecordingSource());
        }
        if (entity.getUploadOwner() == null) {
          statement.bindNull(17);
        } else {
          statement.bindText(17, entity.getUploadOwner());
        }
        if (entity.getOwnedUploadId() == null) {
          statement.bindNull(18);
        } else {
          statement.bindText(18, entity.getOwnedUploadId());
        }
        if (entity.getUploadContentType() == null) {
          statement.bindNull(19);
        } else {
          statement.bindText(19, entity.getUploadContentType());
        }
        // Index 20 fills the WHERE taskId = ? clause. If getTaskId() returns null, the comparison
        // with NULL is never true in SQL, so the update touches no row and raises no error.
        if (entity.getTaskId() == null) {
          statement.bindNull(20);
        } else {
          statement.bindText(20, entity.getTaskId());
        }
      }
    };
  }

  // Inserts or replaces one task row. The block returns Unit once the adapter has run, so callers
  // get no row id back.
  @Override
  public Object insert(final UploadTaskEntity task, final Continuation<? super Unit> $completion) {
    // In performSuspending, the first flag false marks the work as a write and the second flag
    // true wraps it in a transaction. The insert either commits fully or not at all.
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      __insertAdapterOfUploadTaskEntity.insert(_connection, task);
      return Unit.INSTANCE;
    }, $completion);
  }

  // Rewrites an existing row in full. handle reports how many rows changed, but that count is
  // dropped here. An entity whose taskId is in no row therefore changes nothing, and the caller
  // cannot tell that from the return value.
  @Override
  public Object update(final UploadTaskEntity task, final Continuation<? super Unit> $completion) {
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      __updateAdapterOfUploadTaskEntity.handle(_connection, task);
      return Unit.INSTANCE;
    }, $completion);
  }

  // Returns every task whose status column equals the given string, oldest created_at first. The
  // result is never null: a status with no matching rows yields an empty list.
  @Override
  public Object getTasksByStatus(final String status,
      final Continuation<? super List<UploadTaskEntity>> $completion) {
    // Ascending created_at puts the oldest rows first. Rows with equal created_at have no fixed
    // order under this query.
    final String _sql = "SELECT * FROM upload_tasks WHERE status = ? ORDER BY created_at ASC";
    // Read-only and outside a transaction, which the two flags true and false select. The lambda's
    // return value becomes the suspend result.
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      // The prepared statement is closed in the finally block, so it is released even when a
      // column lookup or a row read throws.
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        // Binding null makes the clause status = NULL, which never matches in SQL. A null status
        // therefore returns an empty list, not the rows whose status is NULL.
        if (status == null) {
          _stmt.bindNull(1);
        } else {
          _stmt.bindText(1, status);
        }
        // Column positions are looked up by name once, before any row is read, so SELECT * stays
        // correct whatever order the table defines its columns in. getColumnIndexOrThrow throws if
        // a named column is absent, which fails the whole call rather than leaving a field unread.
        final int _columnIndexOfTaskId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "taskId");
        final int _columnIndexOfLocalFilePath = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "local_file_path");
        final int _columnIndexOfCardId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "card_id");
        final int _columnIndexOfStatus = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "status");
        final int _columnIndexOfCloudUrl = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "cloud_url");
        final int _columnIndexOfRetryCount = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "retry_count");
        final int _columnIndexOfFailureReason = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "failure_reason");
        final int _columnIndexOfFileSizeBytes = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "file_size_bytes");
        final int _columnIndexOfMd5Checksum = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "md5_checksum");
        final int _columnIndexOfCreatedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "created_at");
        final int _columnIndexOfUpdatedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "updated_at");
        final int _columnIndexOfUploadType = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "upload_type");
        final int _columnIndexOfObjectKey = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "object_key");
        final int _columnIndexOfRecordingSessionId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "recording_session_id");
        final int _columnIndexOfNote = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "note");
        final int _columnIndexOfRecordingSource = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "recording_source");
        final int _columnIndexOfUploadOwner = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "upload_owner");
        final int _columnIndexOfOwnedUploadId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "owned_upload_id");
        final int _columnIndexOfUploadContentType = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "upload_content_type");
        // Filled row by row. The list is returned as built, with no copy.
        final List<UploadTaskEntity> _result = new ArrayList<UploadTaskEntity>();
        // step moves to the next row and returns false after the last, so the loop reads each
        // matching row exactly once.
        while (_stmt.step()) {
          final UploadTaskEntity _item;
          final String _tmpTaskId;
          // Each nullable text column is tested with isNull before getText, so SQL NULL becomes a
          // Java null instead of being converted to text.
          if (_stmt.isNull(_columnIndexOfTaskId)) {
            _tmpTaskId = null;
          } else {
            _tmpTaskId = _stmt.getText(_columnIndexOfTaskId);
          }
          final String _tmpLocalFilePath;
          if (_stmt.isNull(_columnIndexOfLocalFilePath)) {
            _tmpLocalFilePath = null;
          } else {
            _tmpLocalFilePath = _stmt.getText(_columnIndexOfLocalFilePath);
          }
          final String _tmpCardId;
          if (_stmt.isNull(_columnIndexOfCardId)) {
            _tmpCardId = null;
          } else {
            _tmpCardId = _stmt.getText(_columnIndexOfCardId);
          }
          final String _tmpStatus;
          if (_stmt.isNull(_columnIndexOfStatus)) {
            _tmpStatus = null;
          } else {
            _tmpStatus = _stmt.getText(_columnIndexOfStatus);
          }
          final String _tmpCloudUrl;
          if (_stmt.isNull(_columnIndexOfCloudUrl)) {
            _tmpCloudUrl = null;
          } else {
            _tmpCloudUrl = _stmt.getText(_columnIndexOfCloudUrl);
          }
          final int _tmpRetryCount;
          // retry_count is read as a long and narrowed to int. Values inside the int range keep
          // their value, so a stored 3 becomes 3.
          _tmpRetryCount = (int) (_stmt.getLong(_columnIndexOfRetryCount));
          final String _tmpFailureReason;
          if (_stmt.isNull(_columnIndexOfFailureReason)) {
            _tmpFailureReason = null;
          } else {
            _tmpFailureReason = _stmt.getText(_columnIndexOfFailureReason);
          }
          // file_size_bytes, created_at and updated_at are read straight into primitive longs
          // without a null test, unlike the text columns around them.
          final long _tmpFileSizeBytes;
          _tmpFileSizeBytes = _stmt.getLong(_columnIndexOfFileSizeBytes);
          final String _tmpMd5Checksum;
          if (_stmt.isNull(_columnIndexOfMd5Checksum)) {
            _tmpMd5Checksum = null;
          } else {
            _tmpMd5Checksum = _stmt.getText(_columnIndexOfMd5Checksum);
          }
          final long _tmpCreatedAt;
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt);
          final long _tmpUpdatedAt;
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt);
          final String _tmpUploadType;
          if (_stmt.isNull(_columnIndexOfUploadType)) {
            _tmpUploadType = null;
          } else {
            _tmpUploadType = _stmt.getText(_columnIndexOfUploadType);
          }
          final String _tmpObjectKey;
          if (_stmt.isNull(_columnIndexOfObjectKey)) {
            _tmpObjectKey = null;
          } else {
            _tmpObjectKey = _stmt.getText(_columnIndexOfObjectKey);
          }
          final String _tmpRecordingSessionId;
          if (_stmt.isNull(_columnIndexOfRecordingSessionId)) {
            _tmpRecordingSessionId = null;
          } else {
            _tmpRecordingSessionId = _stmt.getText(_columnIndexOfRecordingSessionId);
          }
          final String _tmpNote;
          if (_stmt.isNull(_columnIndexOfNote)) {
            _tmpNote = null;
          } else {
            _tmpNote = _stmt.getText(_columnIndexOfNote);
          }
          // The nullable Integer keeps an unknown source (NULL) apart from a stored 0. When a
          // value is present it is narrowed from long to int the same way retry_count is.
          final Integer _tmpRecordingSource;
          if (_stmt.isNull(_columnIndexOfRecordingSource)) {
            _tmpRecordingSource = null;
          } else {
            _tmpRecordingSource = (int) (_stmt.getLong(_columnIndexOfRecordingSource));
          }
          final String _tmpUploadOwner;
          if (_stmt.isNull(_columnIndexOfUploadOwner)) {
            _tmpUploadOwner = null;
          } else {
            _tmpUploadOwner = _stmt.getText(_columnIndexOfUploadOwner);
          }
          final String _tmpOwnedUploadId;
          if (_stmt.isNull(_columnIndexOfOwnedUploadId)) {
            _tmpOwnedUploadId = null;
          } else {
            _tmpOwnedUploadId = _stmt.getText(_columnIndexOfOwnedUploadId);
          }
          final String _tmpUploadContentType;
          if (_stmt.isNull(_columnIndexOfUploadContentType)) {
            _tmpUploadContentType = null;
          } else {
            _tmpUploadContentType = _stmt.getText(_columnIndexOfUploadContentType);
          }
          // The 19 values are passed positionally, in the same order as the insert columns. The
          // constructor call and the column list must change together.
          _item = new UploadTaskEntity(_tmpTaskId,_tmpLocalFilePath,_tmpCardId,_tmpStatus,_tmpCloudUrl,_tmpRetryCount,_tmpFailureReason,_tmpFileSizeBytes,_tmpMd5Checksum,_tmpCreatedAt,_tmpUpdatedAt,_tmpUploadType,_tmpObjectKey,_tmpRecordingSessionId,_tmpNote,_tmpRecordingSource,_tmpUploadOwner,_tmpOwnedUploadId,_tmpUploadContentType);
          _result.add(_item);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Picks the single oldest task that is ready to be worked on, or null when none is.
  @Override
  public Object getNextPendingTask(final Continuation<? super UploadTaskEntity> $completion) {
    // Only PENDING and OSS_UPLOADED qualify, so a row already in UPLOADING is skipped until
    // something moves it back, as resetStuckUploadingTasks does. Example: rows PENDING at
    // created_at 200 and OSS_UPLOADED at 100 make this return the OSS_UPLOADED row.
    final String _sql = "SELECT * FROM upload_tasks WHERE status IN ('PENDING', 'OSS_UPLOADED') ORDER BY created_at ASC LIMIT 1";
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        // The query has no placeholders, so column lookup starts at once.
        final int _columnIndexOfTaskId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "taskId");
        final int _columnIndexOfLocalFilePath = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "local_file_path");
        final int _columnIndexOfCardId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "card_id");
        final int _columnIndexOfStatus = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "status");
        final int _columnIndexOfCloudUrl = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "cloud_url");
        final int _columnIndexOfRetryCount = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "retry_count");
        final int _columnIndexOfFailureReason = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "failure_reason");
        final int _columnIndexOfFileSizeBytes = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "file_size_bytes");
        final int _columnIndexOfMd5Checksum = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "md5_checksum");
        final int _columnIndexOfCreatedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "created_at");
        final int _columnIndexOfUpdatedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "updated_at");
        final int _columnIndexOfUploadType = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "upload_type");
        final int _columnIndexOfObjectKey = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "object_key");
        final int _columnIndexOfRecordingSessionId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "recording_session_id");
        final int _columnIndexOfNote = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "note");
        final int _columnIndexOfRecordingSource = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "recording_source");
        final int _columnIndexOfUploadOwner = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "upload_owner");
        final int _columnIndexOfOwnedUploadId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "owned_upload_id");
        final int _columnIndexOfUploadContentType = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "upload_content_type");
        final UploadTaskEntity _result;
        // A single step reads at most one row, which matches LIMIT 1. When the query finds
        // nothing, step returns false and the result is null.
        if (_stmt.step()) {
          final String _tmpTaskId;
          if (_stmt.isNull(_columnIndexOfTaskId)) {
            _tmpTaskId = null;
          } else {
            _tmpTaskId = _stmt.getText(_columnIndexOfTaskId);
          }
          final String _tmpLocalFilePath;
          if (_stmt.isNull(_columnIndexOfLocalFilePath)) {
            _tmpLocalFilePath = null;
          } else {
            _tmpLocalFilePath = _stmt.getText(_columnIndexOfLocalFilePath);
          }
          final String _tmpCardId;
          if (_stmt.isNull(_columnIndexOfCardId)) {
            _tmpCardId = null;
          } else {
            _tmpCardId = _stmt.getText(_columnIndexOfCardId);
          }
          final String _tmpStatus;
          if (_stmt.isNull(_columnIndexOfStatus)) {
            _tmpStatus = null;
          } else {
            _tmpStatus = _stmt.getText(_columnIndexOfStatus);
          }
          final String _tmpCloudUrl;
          if (_stmt.isNull(_columnIndexOfCloudUrl)) {
            _tmpCloudUrl = null;
          } else {
            _tmpCloudUrl = _stmt.getText(_columnIndexOfCloudUrl);
          }
          final int _tmpRetryCount;
          _tmpRetryCount = (int) (_stmt.getLong(_columnIndexOfRetryCount));
          final String _tmpFailureReason;
          if (_stmt.isNull(_columnIndexOfFailureReason)) {
            _tmpFailureReason = null;
          } else {
            _tmpFailureReason = _stmt.getText(_columnIndexOfFailureReason);
          }
          final long _tmpFileSizeBytes;
          _tmpFileSizeBytes = _stmt.getLong(_columnIndexOfFileSizeBytes);
          final String _tmpMd5Checksum;
          if (_stmt.isNull(_columnIndexOfMd5Checksum)) {
            _tmpMd5Checksum = null;
          } else {
            _tmpMd5Checksum = _stmt.getText(_columnIndexOfMd5Checksum);
          }
          final long _tmpCreatedAt;
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt);
          final long _tmpUpdatedAt;
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt);
          final String _tmpUploadType;
          if (_stmt.isNull(_columnIndexOfUploadType)) {
            _tmpUploadType = null;
          } else {
            _tmpUploadType = _stmt.getText(_columnIndexOfUploadType);
          }
          final String _tmpObjectKey;
          if (_stmt.isNull(_columnIndexOfObjectKey)) {
            _tmpObjectKey = null;
          } else {
            _tmpObjectKey = _stmt.getText(_columnIndexOfObjectKey);
          }
          final String _tmpRecordingSessionId;
          if (_stmt.isNull(_columnIndexOfRecordingSessionId)) {
            _tmpRecordingSessionId = null;
          } else {
            _tmpRecordingSessionId = _stmt.getText(_columnIndexOfRecordingSessionId);
          }
          final String _tmpNote;
          if (_stmt.isNull(_columnIndexOfNote)) {
            _tmpNote = null;
          } else {
            _tmpNote = _stmt.getText(_columnIndexOfNote);
          }
          final Integer _tmpRecordingSource;
          if (_stmt.isNull(_columnIndexOfRecordingSource)) {
            _tmpRecordingSource = null;
          } else {
            _tmpRecordingSource = (int) (_stmt.getLong(_columnIndexOfRecordingSource));
          }
          final String _tmpUploadOwner;
          if (_stmt.isNull(_columnIndexOfUploadOwner)) {
            _tmpUploadOwner = null;
          } else {
            _tmpUploadOwner = _stmt.getText(_columnIndexOfUploadOwner);
          }
          final String _tmpOwnedUploadId;
          if (_stmt.isNull(_columnIndexOfOwnedUploadId)) {
            _tmpOwnedUploadId = null;
          } else {
            _tmpOwnedUploadId = _stmt.getText(_columnIndexOfOwnedUploadId);
          }
          final String _tmpUploadContentType;
          if (_stmt.isNull(_columnIndexOfUploadContentType)) {
            _tmpUploadContentType = null;
          } else {
            _tmpUploadContentType = _stmt.getText(_columnIndexOfUploadContentType);
          }
          _result = new UploadTaskEntity(_tmpTaskId,_tmpLocalFilePath,_tmpCardId,_tmpStatus,_tmpCloudUrl,_tmpRetryCount,_tmpFailureReason,_tmpFileSizeBytes,_tmpMd5Checksum,_tmpCreatedAt,_tmpUpdatedAt,_tmpUploadType,_tmpObjectKey,_tmpRecordingSessionId,_tmpNote,_tmpRecordingSource,_tmpUploadOwner,_tmpOwnedUploadId,_tmpUploadContentType);
        } else {
          _result = null;
        }
        return _result;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Looks up a task by card_id and returns null when none matches or when cardId is null.
  @Override
  public Object getTaskByCardId(final String cardId,
      final Continuation<? super UploadTaskEntity> $completion) {
    // There is no ORDER BY, so if several rows share a card_id, the query does not fix which one
    // LIMIT 1 returns.
    final String _sql = "SELECT * FROM upload_tasks WHERE card_id = ? LIMIT 1";
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        // A null cardId turns the clause into card_id = NULL, which matches nothing, so the method
        // returns null.
        if (cardId == null) {
          _stmt.bindNull(1);
        } else {
          _stmt.bindText(1, cardId);
        }
        final int _columnIndexOfTaskId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "taskId");
        final int _columnIndexOfLocalFilePath = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "local_file_path");
        final int _columnIndexOfCardId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "card_id");
        final int _columnIndexOfStatus = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "status");
        final int _columnIndexOfCloudUrl = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "cloud_url");
        final int _columnIndexOfRetryCount = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "retry_count");
        final int _columnIndexOfFailureReason = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "failure_reason");
        final int _columnIndexOfFileSizeBytes = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "file_size_bytes");
        final int _columnIndexOfMd5Checksum = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "md5_checksum");
        final int _columnIndexOfCreatedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "created_at");
        final int _columnIndexOfUpdatedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "updated_at");
        final int _columnIndexOfUploadType = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "upload_type");
        final int _columnIndexOfObjectKey = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "object_key");
        final int _columnIndexOfRecordingSessionId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "recording_session_id");
        final int _columnIndexOfNote = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "note");
        final int _columnIndexOfRecordingSource = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "recording_source");
        final int _columnIndexOfUploadOwner = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "upload_owner");
        final int _columnIndexOfOwnedUploadId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "owned_upload_id");
        final int _columnIndexOfUploadContentType = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "upload_content_type");
        final UploadTaskEntity _result;
        if (_stmt.step()) {
          final String _tmpTaskId;
          if (_stmt.isNull(_columnIndexOfTaskId)) {
            _tmpTaskId = null;
          } else {
            _tmpTaskId = _stmt.getText(_columnIndexOfTaskId);
          }
          final String _tmpLocalFilePath;
          if (_stmt.isNull(_columnIndexOfLocalFilePath)) {
            _tmpLocalFilePath = null;
          } else {
            _tmpLocalFilePath = _stmt.getText(_columnIndexOfLocalFilePath);
          }
          final String _tmpCardId;
          if (_stmt.isNull(_columnIndexOfCardId)) {
            _tmpCardId = null;
          } else {
            _tmpCardId = _stmt.getText(_columnIndexOfCardId);
          }
          final String _tmpStatus;
          if (_stmt.isNull(_columnIndexOfStatus)) {
            _tmpStatus = null;
          } else {
            _tmpStatus = _stmt.getText(_columnIndexOfStatus);
          }
          final String _tmpCloudUrl;
          if (_stmt.isNull(_columnIndexOfCloudUrl)) {
            _tmpCloudUrl = null;
          } else {
            _tmpCloudUrl = _stmt.getText(_columnIndexOfCloudUrl);
          }
          final int _tmpRetryCount;
          _tmpRetryCount = (int) (_stmt.getLong(_columnIndexOfRetryCount));
          final String _tmpFailureReason;
          if (_stmt.isNull(_columnIndexOfFailureReason)) {
            _tmpFailureReason = null;
          } else {
            _tmpFailureReason = _stmt.getText(_columnIndexOfFailureReason);
          }
          final long _tmpFileSizeBytes;
          _tmpFileSizeBytes = _stmt.getLong(_columnIndexOfFileSizeBytes);
          final String _tmpMd5Checksum;
          if (_stmt.isNull(_columnIndexOfMd5Checksum)) {
            _tmpMd5Checksum = null;
          } else {
            _tmpMd5Checksum = _stmt.getText(_columnIndexOfMd5Checksum);
          }
          final long _tmpCreatedAt;
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt);
          final long _tmpUpdatedAt;
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt);
          final String _tmpUploadType;
          if (_stmt.isNull(_columnIndexOfUploadType)) {
            _tmpUploadType = null;
          } else {
            _tmpUploadType = _stmt.getText(_columnIndexOfUploadType);
          }
          final String _tmpObjectKey;
          if (_stmt.isNull(_columnIndexOfObjectKey)) {
            _tmpObjectKey = null;
          } else {
            _tmpObjectKey = _stmt.getText(_columnIndexOfObjectKey);
          }
          final String _tmpRecordingSessionId;
          if (_stmt.isNull(_columnIndexOfRecordingSessionId)) {
            _tmpRecordingSessionId = null;
          } else {
            _tmpRecordingSessionId = _stmt.getText(_columnIndexOfRecordingSessionId);
          }
          final String _tmpNote;
          if (_stmt.isNull(_columnIndexOfNote)) {
            _tmpNote = null;
          } else {
            _tmpNote = _stmt.getText(_columnIndexOfNote);
          }
          final Integer _tmpRecordingSource;
          if (_stmt.isNull(_columnIndexOfRecordingSource)) {
            _tmpRecordingSource = null;
          } else {
            _tmpRecordingSource = (int) (_stmt.getLong(_columnIndexOfRecordingSource));
          }
          final String _tmpUploadOwner;
          if (_stmt.isNull(_columnIndexOfUploadOwner)) {
            _tmpUploadOwner = null;
          } else {
            _tmpUploadOwner = _stmt.getText(_columnIndexOfUploadOwner);
          }
          final String _tmpOwnedUploadId;
          if (_stmt.isNull(_columnIndexOfOwnedUploadId)) {
            _tmpOwnedUploadId = null;
          } else {
            _tmpOwnedUploadId = _stmt.getText(_columnIndexOfOwnedUploadId);
          }
          final String _tmpUploadContentType;
          if (_stmt.isNull(_columnIndexOfUploadContentType)) {
            _tmpUploadContentType = null;
          } else {
            _tmpUploadContentType = _stmt.getText(_columnIndexOfUploadContentType);
          }
          _result = new UploadTaskEntity(_tmpTaskId,_tmpLocalFilePath,_tmpCardId,_tmpStatus,_tmpCloudUrl,_tmpRetryCount,_tmpFailureReason,_tmpFileSizeBytes,_tmpMd5Checksum,_tmpCreatedAt,_tmpUpdatedAt,_tmpUploadType,_tmpObjectKey,_tmpRecordingSessionId,_tmpNote,_tmpRecordingSource,_tmpUploadOwner,_tmpOwnedUploadId,_tmpUploadContentType);
        } else {
          _result = null;
        }
        return _result;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Finds a task for a recording session that is still in one of three in-progress states, or null
  // if there is none.
  @Override
  public Object getActiveTaskByRecordingSessionId(final String sessionId,
      final Continuation<? super UploadTaskEntity> $completion) {
    // Unlike getNextPendingTask, this status set includes UPLOADING, so a task that is being
    // uploaded still counts as active. Rows in any other status are ignored. Without an ORDER BY,
    // the row chosen among several matches is not fixed.
    final String _sql = "SELECT * FROM upload_tasks WHERE recording_session_id = ? AND status IN ('PENDING', 'UPLOADING', 'OSS_UPLOADED') LIMIT 1";
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        // A null sessionId makes recording_session_id = NULL, which never matches, so the method
        // returns null even when rows have a NULL session id.
        if (sessionId == null) {
          _stmt.bindNull(1);
        } else {
          _stmt.bindText(1, sessionId);
        }
        final int _columnIndexOfTaskId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "taskId");
        final int _columnIndexOfLocalFilePath = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "local_file_path");
        final int _columnIndexOfCardId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "card_id");
        final int _columnIndexOfStatus = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "status");
        final int _columnIndexOfCloudUrl = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "cloud_url");
        final int _columnIndexOfRetryCount = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "retry_count");
        final int _columnIndexOfFailureReason = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "failure_reason");
        final int _columnIndexOfFileSizeBytes = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "file_size_bytes");
        final int _columnIndexOfMd5Checksum = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "md5_checksum");
        final int _columnIndexOfCreatedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "created_at");
        final int _columnIndexOfUpdatedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "updated_at");
        final int _columnIndexOfUploadType = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "upload_type");
        final int _columnIndexOfObjectKey = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "object_key");
        final int _columnIndexOfRecordingSessionId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "recording_session_id");
        final int _columnIndexOfNote = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "note");
        final int _columnIndexOfRecordingSource = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "recording_source");
        final int _columnIndexOfUploadOwner = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "upload_owner");
        final int _columnIndexOfOwnedUploadId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "owned_upload_id");
        final int _columnIndexOfUploadContentType = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "upload_content_type");
        final UploadTaskEntity _result;
        if (_stmt.step()) {
          final String _tmpTaskId;
          if (_stmt.isNull(_columnIndexOfTaskId)) {
            _tmpTaskId = null;
          } else {
            _tmpTaskId = _stmt.getText(_columnIndexOfTaskId);
          }
          final String _tmpLocalFilePath;
          if (_stmt.isNull(_columnIndexOfLocalFilePath)) {
            _tmpLocalFilePath = null;
          } else {
            _tmpLocalFilePath = _stmt.getText(_columnIndexOfLocalFilePath);
          }
          final String _tmpCardId;
          if (_stmt.isNull(_columnIndexOfCardId)) {
            _tmpCardId = null;
          } else {
            _tmpCardId = _stmt.getText(_columnIndexOfCardId);
          }
          final String _tmpStatus;
          if (_stmt.isNull(_columnIndexOfStatus)) {
            _tmpStatus = null;
          } else {
            _tmpStatus = _stmt.getText(_columnIndexOfStatus);
          }
          final String _tmpCloudUrl;
          if (_stmt.isNull(_columnIndexOfCloudUrl)) {
            _tmpCloudUrl = null;
          } else {
            _tmpCloudUrl = _stmt.getText(_columnIndexOfCloudUrl);
          }
          final int _tmpRetryCount;
          _tmpRetryCount = (int) (_stmt.getLong(_columnIndexOfRetryCount));
          final String _tmpFailureReason;
          if (_stmt.isNull(_columnIndexOfFailureReason)) {
            _tmpFailureReason = null;
          } else {
            _tmpFailureReason = _stmt.getText(_columnIndexOfFailureReason);
          }
          final long _tmpFileSizeBytes;
          _tmpFileSizeBytes = _stmt.getLong(_columnIndexOfFileSizeBytes);
          final String _tmpMd5Checksum;
          if (_stmt.isNull(_columnIndexOfMd5Checksum)) {
            _tmpMd5Checksum = null;
          } else {
            _tmpMd5Checksum = _stmt.getText(_columnIndexOfMd5Checksum);
          }
          final long _tmpCreatedAt;
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt);
          final long _tmpUpdatedAt;
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt);
          final String _tmpUploadType;
          if (_stmt.isNull(_columnIndexOfUploadType)) {
            _tmpUploadType = null;
          } else {
            _tmpUploadType = _stmt.getText(_columnIndexOfUploadType);
          }
          final String _tmpObjectKey;
          if (_stmt.isNull(_columnIndexOfObjectKey)) {
            _tmpObjectKey = null;
          } else {
            _tmpObjectKey = _stmt.getText(_columnIndexOfObjectKey);
          }
          final String _tmpRecordingSessionId;
          if (_stmt.isNull(_columnIndexOfRecordingSessionId)) {
            _tmpRecordingSessionId = null;
          } else {
            _tmpRecordingSessionId = _stmt.getText(_columnIndexOfRecordingSessionId);
          }
          final String _tmpNote;
          if (_stmt.isNull(_columnIndexOfNote)) {
            _tmpNote = null;
          } else {
            _tmpNote = _stmt.getText(_columnIndexOfNote);
          }
          final Integer _tmpRecordingSource;
          if (_stmt.isNull(_columnIndexOfRecordingSource)) {
            _tmpRecordingSource = null;
          } else {
            _tmpRecordingSource = (int) (_stmt.getLong(_columnIndexOfRecordingSource));
          }
          final String _tmpUploadOwner;
          if (_stmt.isNull(_columnIndexOfUploadOwner)) {
            _tmpUploadOwner = null;
          } else {
            _tmpUploadOwner = _stmt.getText(_columnIndexOfUploadOwner);
          }
          final String _tmpOwnedUploadId;
          if (_stmt.isNull(_columnIndexOfOwnedUploadId)) {
            _tmpOwnedUploadId = null;
          } else {
            _tmpOwnedUploadId = _stmt.getText(_columnIndexOfOwnedUploadId);
          }
          final String _tmpUploadContentType;
          if (_stmt.isNull(_columnIndexOfUploadContentType)) {
            _tmpUploadContentType = null;
          } else {
            _tmpUploadContentType = _stmt.getText(_columnIndexOfUploadContentType);
          }
          _result = new UploadTaskEntity(_tmpTaskId,_tmpLocalFilePath,_tmpCardId,_tmpStatus,_tmpCloudUrl,_tmpRetryCount,_tmpFailureReason,_tmpFileSizeBytes,_tmpMd5Checksum,_tmpCreatedAt,_tmpUpdatedAt,_tmpUploadType,_tmpObjectKey,_tmpRecordingSessionId,_tmpNote,_tmpRecordingSource,_tmpUploadOwner,_tmpOwnedUploadId,_tmpUploadContentType);
        } else {
          _result = null;
        }
        return _result;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Fetches one task by taskId, or null when no row matches.
  @Override
  public Object getTask(final String taskId,
      final Continuation<? super UploadTaskEntity> $completion) {
    // The query has no LIMIT, but only one step is taken below, so at most the first matching row
    // is mapped and any further matches are never read.
    final String _sql = "SELECT * FROM upload_tasks WHERE taskId = ?";
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        if (taskId == null) {
          _stmt.bindNull(1);
        } else {
          _stmt.bindText(1, taskId);
        }
        final int _columnIndexOfTaskId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "taskId");
        final int _columnIndexOfLocalFilePath = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "local_file_path");
        final int _columnIndexOfCardId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "card_id");
        final int _columnIndexOfStatus = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "status");
        final int _columnIndexOfCloudUrl = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "cloud_url");
        final int _columnIndexOfRetryCount = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "retry_count");
        final int _columnIndexOfFailureReason = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "failure_reason");
        final int _columnIndexOfFileSizeBytes = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "file_size_bytes");
        final int _columnIndexOfMd5Checksum = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "md5_checksum");
        final int _columnIndexOfCreatedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "created_at");
        final int _columnIndexOfUpdatedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "updated_at");
        final int _columnIndexOfUploadType = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "upload_type");
        final int _columnIndexOfObjectKey = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "object_key");
        final int _columnIndexOfRecordingSessionId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "recording_session_id");
        final int _columnIndexOfNote = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "note");
        final int _columnIndexOfRecordingSource = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "recording_source");
        final int _columnIndexOfUploadOwner = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "upload_owner");
        final int _columnIndexOfOwnedUploadId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "owned_upload_id");
        final int _columnIndexOfUploadContentType = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "upload_content_type");
        final UploadTaskEntity _result;
        // When step returns false, no row matched and the result falls through to null.
        if (_stmt.step()) {
          final String _tmpTaskId;
          if (_stmt.isNull(_columnIndexOfTaskId)) {
            _tmpTaskId = null;
          } else {
            _tmpTaskId = _stmt.getText(_columnIndexOfTaskId);
          }
          final String _tmpLocalFilePath;
          if (_stmt.isNull(_columnIndexOfLocalFilePath)) {
            _tmpLocalFilePath = null;
          } else {
            _tmpLocalFilePath = _stmt.getText(_columnIndexOfLocalFilePath);
          }
          final String _tmpCardId;
          if (_stmt.isNull(_columnIndexOfCardId)) {
            _tmpCardId = null;
          } else {
            _tmpCardId = _stmt.getText(_columnIndexOfCardId);
          }
          final String _tmpStatus;
          if (_stmt.isNull(_columnIndexOfStatus)) {
            _tmpStatus = null;
          } else {
            _tmpStatus = _stmt.getText(_columnIndexOfStatus);
          }
          final String _tmpCloudUrl;
          if (_stmt.isNull(_columnIndexOfCloudUrl)) {
            _tmpCloudUrl = null;
          } else {
            _tmpCloudUrl = _stmt.getText(_columnIndexOfCloudUrl);
          }
          final int _tmpRetryCount;
          _tmpRetryCount = (int) (_stmt.getLong(_columnIndexOfRetryCount));
          final String _tmpFailureReason;
          if (_stmt.isNull(_columnIndexOfFailureReason)) {
            _tmpFailureReason = null;
          } else {
            _tmpFailureReason = _stmt.getText(_columnIndexOfFailureReason);
          }
          final long _tmpFileSizeBytes;
          _tmpFileSizeBytes = _stmt.getLong(_columnIndexOfFileSizeBytes);
          final String _tmpMd5Checksum;
          if (_stmt.isNull(_columnIndexOfMd5Checksum)) {
            _tmpMd5Checksum = null;
          } else {
            _tmpMd5Checksum = _stmt.getText(_columnIndexOfMd5Checksum);
          }
          final long _tmpCreatedAt;
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt);
          final long _tmpUpdatedAt;
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt);
          final String _tmpUploadType;
          if (_stmt.isNull(_columnIndexOfUploadType)) {
            _tmpUploadType = null;
          } else {
            _tmpUploadType = _stmt.getText(_columnIndexOfUploadType);
          }
          final String _tmpObjectKey;
          if (_stmt.isNull(_columnIndexOfObjectKey)) {
            _tmpObjectKey = null;
          } else {
            _tmpObjectKey = _stmt.getText(_columnIndexOfObjectKey);
          }
          final String _tmpRecordingSessionId;
          if (_stmt.isNull(_columnIndexOfRecordingSessionId)) {
            _tmpRecordingSessionId = null;
          } else {
            _tmpRecordingSessionId = _stmt.getText(_columnIndexOfRecordingSessionId);
          }
          final String _tmpNote;
          if (_stmt.isNull(_columnIndexOfNote)) {
            _tmpNote = null;
          } else {
            _tmpNote = _stmt.getText(_columnIndexOfNote);
          }
          final Integer _tmpRecordingSource;
          if (_stmt.isNull(_columnIndexOfRecordingSource)) {
            _tmpRecordingSource = null;
          } else {
            _tmpRecordingSource = (int) (_stmt.getLong(_columnIndexOfRecordingSource));
          }
          final String _tmpUploadOwner;
          if (_stmt.isNull(_columnIndexOfUploadOwner)) {
            _tmpUploadOwner = null;
          } else {
            _tmpUploadOwner = _stmt.getText(_columnIndexOfUploadOwner);
          }
          final String _tmpOwnedUploadId;
          if (_stmt.isNull(_columnIndexOfOwnedUploadId)) {
            _tmpOwnedUploadId = null;
          } else {
            _tmpOwnedUploadId = _stmt.getText(_columnIndexOfOwnedUploadId);
          }
          final String _tmpUploadContentType;
          if (_stmt.isNull(_columnIndexOfUploadContentType)) {
            _tmpUploadContentType = null;
          } else {
            _tmpUploadContentType = _stmt.getText(_columnIndexOfUploadContentType);
          }
          _result = new UploadTaskEntity(_tmpTaskId,_tmpLocalFilePath,_tmpCardId,_tmpStatus,_tmpCloudUrl,_tmpRetryCount,_tmpFailureReason,_tmpFileSizeBytes,_tmpMd5Checksum,_tmpCreatedAt,_tmpUpdatedAt,_tmpUploadType,_tmpObjectKey,_tmpRecordingSessionId,_tmpNote,_tmpRecordingSource,_tmpUploadOwner,_tmpOwnedUploadId,_tmpUploadContentType);
        } else {
          _result = null;
        }
        return _result;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Returns every row, newest created_at first. This is the reverse of the order getTasksByStatus
  // uses, and the result is an empty list when the table is empty.
  @Override
  public Object getAllTasks(final Continuation<? super List<UploadTaskEntity>> $completion) {
    // Descending created_at. Rows with equal timestamps have no fixed relative order.
    final String _sql = "SELECT * FROM upload_tasks ORDER BY created_at DESC";
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        final int _columnIndexOfTaskId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "taskId");
        final int _columnIndexOfLocalFilePath = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "local_file_path");
        final int _columnIndexOfCardId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "card_id");
        final int _columnIndexOfStatus = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "status");
        final int _columnIndexOfCloudUrl = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "cloud_url");
        final int _columnIndexOfRetryCount = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "retry_count");
        final int _columnIndexOfFailureReason = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "failure_reason");
        final int _columnIndexOfFileSizeBytes = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "file_size_bytes");
        final int _columnIndexOfMd5Checksum = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "md5_checksum");
        final int _columnIndexOfCreatedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "created_at");
        final int _columnIndexOfUpdatedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "updated_at");
        final int _columnIndexOfUploadType = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "upload_type");
        final int _columnIndexOfObjectKey = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "object_key");
        final int _columnIndexOfRecordingSessionId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "recording_session_id");
        final int _columnIndexOfNote = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "note");
        final int _columnIndexOfRecordingSource = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "recording_source");
        final int _columnIndexOfUploadOwner = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "upload_owner");
        final int _columnIndexOfOwnedUploadId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "owned_upload_id");
        final int _columnIndexOfUploadContentType = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "upload_content_type");
        // Starts empty, so a table with no rows yields an empty list rather than null.
        final List<UploadTaskEntity> _result = new ArrayList<UploadTaskEntity>();
        while (_stmt.step()) {
          final UploadTaskEntity _item;
          final String _tmpTaskId;
          if (_stmt.isNull(_columnIndexOfTaskId)) {
            _tmpTaskId = null;
          } else {
            _tmpTaskId = _stmt.getText(_columnIndexOfTaskId);
          }
          final String _tmpLocalFilePath;
          if (_stmt.isNull(_columnIndexOfLocalFilePath)) {
            _tmpLocalFilePath = null;
          } else {
            _tmpLocalFilePath = _stmt.getText(_columnIndexOfLocalFilePath);
          }
          final String _tmpCardId;
          if (_stmt.isNull(_columnIndexOfCardId)) {
            _tmpCardId = null;
          } else {
            _tmpCardId = _stmt.getText(_columnIndexOfCardId);
          }
          final String _tmpStatus;
          if (_stmt.isNull(_columnIndexOfStatus)) {
            _tmpStatus = null;
          } else {
            _tmpStatus = _stmt.getText(_columnIndexOfStatus);
          }
          final String _tmpCloudUrl;
          if (_stmt.isNull(_columnIndexOfCloudUrl)) {
            _tmpCloudUrl = null;
          } else {
            _tmpCloudUrl = _stmt.getText(_columnIndexOfCloudUrl);
          }
          final int _tmpRetryCount;
          _tmpRetryCount = (int) (_stmt.getLong(_columnIndexOfRetryCount));
          final String _tmpFailureReason;
          if (_stmt.isNull(_columnIndexOfFailureReason)) {
            _tmpFailureReason = null;
          } else {
            _tmpFailureReason = _stmt.getText(_columnIndexOfFailureReason);
          }
          final long _tmpFileSizeBytes;
          _tmpFileSizeBytes = _stmt.getLong(_columnIndexOfFileSizeBytes);
          final String _tmpMd5Checksum;
          if (_stmt.isNull(_columnIndexOfMd5Checksum)) {
            _tmpMd5Checksum = null;
          } else {
            _tmpMd5Checksum = _stmt.getText(_columnIndexOfMd5Checksum);
          }
          final long _tmpCreatedAt;
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt);
          final long _tmpUpdatedAt;
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt);
          final String _tmpUploadType;
          if (_stmt.isNull(_columnIndexOfUploadType)) {
            _tmpUploadType = null;
          } else {
            _tmpUploadType = _stmt.getText(_columnIndexOfUploadType);
          }
          final String _tmpObjectKey;
          if (_stmt.isNull(_columnIndexOfObjectKey)) {
            _tmpObjectKey = null;
          } else {
            _tmpObjectKey = _stmt.getText(_columnIndexOfObjectKey);
          }
          final String _tmpRecordingSessionId;
          if (_stmt.isNull(_columnIndexOfRecordingSessionId)) {
            _tmpRecordingSessionId = null;
          } else {
            _tmpRecordingSessionId = _stmt.getText(_columnIndexOfRecordingSessionId);
          }
          final String _tmpNote;
          if (_stmt.isNull(_columnIndexOfNote)) {
            _tmpNote = null;
          } else {
            _tmpNote = _stmt.getText(_columnIndexOfNote);
          }
          final Integer _tmpRecordingSource;
          if (_stmt.isNull(_columnIndexOfRecordingSource)) {
            _tmpRecordingSource = null;
          } else {
            _tmpRecordingSource = (int) (_stmt.getLong(_columnIndexOfRecordingSource));
          }
          final String _tmpUploadOwner;
          if (_stmt.isNull(_columnIndexOfUploadOwner)) {
            _tmpUploadOwner = null;
          } else {
            _tmpUploadOwner = _stmt.getText(_columnIndexOfUploadOwner);
          }
          final String _tmpOwnedUploadId;
          if (_stmt.isNull(_columnIndexOfOwnedUploadId)) {
            _tmpOwnedUploadId = null;
          } else {
            _tmpOwnedUploadId = _stmt.getText(_columnIndexOfOwnedUploadId);
          }
          final String _tmpUploadContentType;
          if (_stmt.isNull(_columnIndexOfUploadContentType)) {
            _tmpUploadContentType = null;
          } else {
            _tmpUploadContentType = _stmt.getText(_columnIndexOfUploadContentType);
          }
          _item = new UploadTaskEntity(_tmpTaskId,_tmpLocalFilePath,_tmpCardId,_tmpStatus,_tmpCloudUrl,_tmpRetryCount,_tmpFailureReason,_tmpFileSizeBytes,_tmpMd5Checksum,_tmpCreatedAt,_tmpUpdatedAt,_tmpUploadType,_tmpObjectKey,_tmpRecordingSessionId,_tmpNote,_tmpRecordingSource,_tmpUploadOwner,_tmpOwnedUploadId,_tmpUploadContentType);
          _result.add(_item);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Counts tasks in the same three in-progress states that getActiveTaskByRecordingSessionId
  // accepts, so UPLOADING rows are included here but are not picked by getNextPendingTask.
  @Override
  public Object getPendingCount(final Continuation<? super Integer> $completion) {
    // Example: two PENDING rows, one UPLOADING row and four rows in other states give a count of
    // 3.
    final String _sql = "SELECT COUNT(*) FROM upload_tasks WHERE status IN ('PENDING', 'UPLOADING', 'OSS_UPLOADED')";
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        final Integer _result;
        // A COUNT query yields one row with one column, so the value is read at index 0. The null
        // branch covers a NULL or missing first row.
        if (_stmt.step()) {
          final Integer _tmp;
          if (_stmt.isNull(0)) {
            _tmp = null;
          } else {
            // The count comes back as a long and is narrowed to int.
            _tmp = (int) (_stmt.getLong(0));
          }
          _result = _tmp;
        } else {
          _result = null;
        }
        return _result;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Moves every UPLOADING row back to PENDING and stamps it with the given updatedAt. It returns
  // how many rows were moved, which makes those rows eligible for getNextPendingTask again.
  @Override
  public Object resetStuckUploadingTasks(final long updatedAt,
      final Continuation<? super Integer> $completion) {
    // Both status values are literals, so updatedAt is the only value bound, at index 1.
    final String _sql = "UPDATE upload_tasks SET status = 'PENDING', updated_at = ? WHERE status = 'UPLOADING'";
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, updatedAt);
        // A single step runs the UPDATE. Statements that return no rows need no further stepping.
        _stmt.step();
        // Reads the changed-row count on the same connection right after the UPDATE, so it
        // reflects this statement. Example: three UPLOADING rows give 3, and none gives 0.
        return SQLiteConnectionUtil.getTotalChangedRows(_connection);
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Sets status and updated_at for one task and leaves retry_count and failure_reason as they are.
  // It returns Unit, so a taskId that matches no row goes unnoticed.
  @Override
  public Object updateStatus(final String taskId, final String status, final long updatedAt,
      final Continuation<? super Unit> $completion) {
    final String _sql = "UPDATE upload_tasks SET status = ?, updated_at = ? WHERE taskId = ?";
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        // _argIndex follows placeholder order in the SQL (status, then updated_at, then taskId),
        // not the order of the method's parameters.
        int _argIndex = 1;
        if (status == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, status);
        }
        _argIndex = 2;
        _stmt.bindLong(_argIndex, updatedAt);
        _argIndex = 3;
        if (taskId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, taskId);
        }
        _stmt.step();
        return Unit.INSTANCE;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Stores the recording source only while recording_source is still NULL, so the first recorded
  // value wins. Example: on a NULL column, a call with 2 stores 2, and a later call with 5 changes
  // nothing.
  @Override
  public Object recordSourceIfUnknown(final String taskId, final int source,
      final Continuation<? super Unit> $completion) {
    // The IS NULL test sits in the WHERE clause, so the check and the write happen in one
    // statement with no separate read.
    final String _sql = "UPDATE upload_tasks SET recording_source = ? WHERE taskId = ? AND recording_source IS NULL";
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, source);
        _argIndex = 2;
        if (taskId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, taskId);
        }
        _stmt.step();
        return Unit.INSTANCE;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Claims the upload for an owner and stores its upload id, object key and content type. It
  // returns the number of rows changed, so 0 means the claim did not take.
  @Override
  public Object saveOwnedGrant(final String taskId, final String owner, final String uploadId,
      final String objectKey, final String contentType, final Continuation<? super Integer> $completion) {
    // The row is written only when it has no owner yet or already has this same owner. The same
    // owner can therefore overwrite its own upload id, key and content type, while a different
    // owner is refused.
    final String _sql = "UPDATE upload_tasks SET upload_owner = ?, owned_upload_id = ?, object_key = ?, upload_content_type = ? WHERE taskId = ? AND (upload_owner IS NULL OR upload_owner = ?)";
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        // owner is bound twice: at index 1 as the new value and at index 6 in the upload_owner = ?
        // test.
        if (owner == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, owner);
        }
        _argIndex = 2;
        if (uploadId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, uploadId);
        }
        _argIndex = 3;
        if (objectKey == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, objectKey);
        }
        _argIndex = 4;
        if (contentType == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, contentType);
        }
        _argIndex = 5;
        if (taskId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, taskId);
        }
        // If owner is null, upload_owner = NULL is never true, so only rows with no owner match,
        // and they keep a NULL owner while the other three columns are updated.
        _argIndex = 6;
        if (owner == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, owner);
        }
        _stmt.step();
        // Example: a row owned by A, called with owner B, gives 0. The same row called with owner
        // A, or a row with no owner, gives 1 for each matching row.
        return SQLiteConnectionUtil.getTotalChangedRows(_connection);
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Overwrites object_key and updated_at for one task without the owner check that saveOwnedGrant
  // applies.
  @Override
  public Object updateObjectKey(final String taskId, final String objectKey, final long updatedAt,
      final Continuation<? super Unit> $completion) {
    final String _sql = "UPDATE upload_tasks SET object_key = ?, updated_at = ? WHERE taskId = ?";
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (objectKey == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, objectKey);
        }
        _argIndex = 2;
        _stmt.bindLong(_argIndex, updatedAt);
        _argIndex = 3;
        if (taskId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, taskId);
        }
        _stmt.step();
        return Unit.INSTANCE;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Puts a task back into a caller-chosen status with retry_count set to 0 and failure_reason
  // cleared, so earlier failures no longer count.
  @Override
  public Object resetForRetry(final String taskId, final String status, final long updatedAt,
      final Continuation<? super Unit> $completion) {
    // retry_count and failure_reason are SQL literals, so only status, updated_at and taskId are
    // bound, in that order.
    final String _sql = "UPDATE upload_tasks SET status = ?, retry_count = 0, failure_reason = NULL, updated_at = ? WHERE taskId = ?";
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (status == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, status);
        }
        _argIndex = 2;
        _stmt.bindLong(_argIndex, updatedAt);
        _argIndex = 3;
        if (taskId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, taskId);
        }
        _stmt.step();
        return Unit.INSTANCE;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Uses the same statement text as resetForRetry: it sets the caller's status, sets retry_count
  // to 0 and clears failure_reason. The status written is whatever the caller passes, not a value
  // fixed by this method.
  @Override
  public Object markOssUploaded(final String taskId, final String status, final long updatedAt,
      final Continuation<? super Unit> $completion) {
    final String _sql = "UPDATE upload_tasks SET status = ?, retry_count = 0, failure_reason = NULL, updated_at = ? WHERE taskId = ?";
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (status == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, status);
        }
        _argIndex = 2;
        _stmt.bindLong(_argIndex, updatedAt);
        _argIndex = 3;
        if (taskId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, taskId);
        }
        _stmt.step();
        return Unit.INSTANCE;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Uses the same statement as updateStatus. Unlike markOssUploaded, it leaves retry_count and
  // failure_reason unchanged.
  @Override
  public Object markUploaded(final String taskId, final String status, final long updatedAt,
      final Continuation<? super Unit> $completion) {
    final String _sql = "UPDATE upload_tasks SET status = ?, updated_at = ? WHERE taskId = ?";
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (status == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, status);
        }
        _argIndex = 2;
        _stmt.bindLong(_argIndex, updatedAt);
        _argIndex = 3;
        if (taskId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, taskId);
        }
        _stmt.step();
        return Unit.INSTANCE;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Records a failure that counts toward retries. The new status and reason are stored, and
  // retry_count goes up by one.
  @Override
  public Object recordTransientFailure(final String taskId, final String status,
      final String reason, final long updatedAt, final Continuation<? super Unit> $completion) {
    // The increment happens inside SQL, so no earlier read is needed and a retry_count of 2
    // becomes 3 in one statement. A taskId that matches no row changes nothing.
    final String _sql = "UPDATE upload_tasks SET status = ?, retry_count = retry_count + 1, failure_reason = ?, updated_at = ? WHERE taskId = ?";
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (status == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, status);
        }
        _argIndex = 2;
        if (reason == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, reason);
        }
        _argIndex = 3;
        _stmt.bindLong(_argIndex, updatedAt);
        _argIndex = 4;
        if (taskId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, taskId);
        }
        _stmt.step();
        return Unit.INSTANCE;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Same statement as recordTransientFailure. The parameters list reason before status, but the
  // bindings below still follow SQL placeholder order, so status goes to index 1 and reason to
  // index 2. Positional callers must follow this signature, not the SQL order.
  @Override
  public Object recordRetryableFailure(final String taskId, final String reason,
      final String status, final long updatedAt, final Continuation<? super Unit> $completion) {
    final String _sql = "UPDATE upload_tasks SET status = ?, retry_count = retry_count + 1, failure_reason = ?, updated_at = ? WHERE taskId = ?";
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (status == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, status);
        }
        _argIndex = 2;
        if (reason == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, reason);
        }
        _argIndex = 3;
        _stmt.bindLong(_argIndex, updatedAt);
        _argIndex = 4;
        if (taskId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, taskId);
        }
        _stmt.step();
        return Unit.INSTANCE;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Stores a status and failure reason without raising retry_count, so failures recorded here do
  // not count toward retries.
  @Override
  public Object recordEnvironmentalFailure(final String taskId, final String status,
      final String reason, final long updatedAt, final Continuation<? super Unit> $completion) {
    // Same statement text as markFinalFailure. Only the parameter order of the two methods
    // differs.
    final String _sql = "UPDATE upload_tasks SET status = ?, failure_reason = ?, updated_at = ? WHERE taskId = ?";
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (status == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, status);
        }
        _argIndex = 2;
        if (reason == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, reason);
        }
        _argIndex = 3;
        _stmt.bindLong(_argIndex, updatedAt);
        _argIndex = 4;
        if (taskId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, taskId);
        }
        _stmt.step();
        return Unit.INSTANCE;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Records a status and reason and keeps retry_count as it was. Its parameters put reason before
  // status, while the binding still follows SQL order.
  @Override
  public Object markFinalFailure(final String taskId, final String reason, final String status,
      final long updatedAt, final Continuation<? super Unit> $completion) {
    final String _sql = "UPDATE upload_tasks SET status = ?, failure_reason = ?, updated_at = ? WHERE taskId = ?";
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (status == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, status);
        }
        _argIndex = 2;
        if (reason == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, reason);
        }
        _argIndex = 3;
        _stmt.bindLong(_argIndex, updatedAt);
        _argIndex = 4;
        if (taskId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, taskId);
        }
        _stmt.step();
        return Unit.INSTANCE;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Removes the row or rows with the given taskId. A null taskId matches nothing and deletes
  // nothing.
  @Override
  public Object delete(final String taskId, final Continuation<? super Unit> $completion) {
    final String _sql = "DELETE FROM upload_tasks WHERE taskId = ?";
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (taskId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, taskId);
        }
        _stmt.step();
        return Unit.INSTANCE;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Deletes every row in upload_tasks, because the statement has no WHERE clause. It runs in a
  // transaction like the other writes.
  @Override
  public Object deleteAll(final Continuation<? super Unit> $completion) {
    final String _sql = "DELETE FROM upload_tasks";
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        _stmt.step();
        return Unit.INSTANCE;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Returns an empty list, because every column is read and written directly as text or an integer
  // with no type converter.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
