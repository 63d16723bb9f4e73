/*
 * Stores CardFileInfoEntity objects in the SQLite table card through Room and reads them back,
 * implementing CardFileInfoEntityDao. Writes go through three adapters built in the constructor: a
 * replacing insert, an aborting insert and an update keyed on id. All three bind the same 27
 * columns in the same order. Reads look up every column by name and build a new entity per row.
 * Suspending methods finish through a Kotlin continuation, blocking ones run on the caller's
 * thread, and the multi-step operations run the interface's own default bodies inside one Room
 * transaction, all against the single RoomDatabase passed in.
 */
package com.bravavio.aiows.android.db.dao;

import androidx.room.EntityDeleteOrUpdateAdapter;
import androidx.room.EntityInsertAdapter;
import androidx.room.RoomDatabase;
import androidx.room.coroutines.FlowUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.SQLiteConnectionUtil;
import androidx.room.util.SQLiteStatementUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.SQLiteStatement;

import com.bravavio.aiows.android.db.entity.CardFileInfoEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import kotlinx.coroutines.flow.Flow;

/**
 * Implements every CardFileInfoEntityDao method against the card table. Plain queries carry their
 * SQL inline, while the composite operations defer to the interface's default bodies and only
 * supply the transaction around them. Beyond the four final fields set in the constructor there is
 * no instance state, so each result depends only on the database contents and the arguments of
 * that call. Every statement is prepared inside the call and closed before it returns.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class CardFileInfoEntityDao_Impl implements CardFileInfoEntityDao {
  // Every method uses this database: DBUtil takes it to obtain a connection, read-only or writable
  // and with or without a transaction, and FlowUtil registers with it so the count flow re-reads
  // after writes to card. It is the class's only link to storage, and each call gets its
  // connection anew rather than keeping one between calls.
  private final RoomDatabase __db;

  // Adapter for the replacing insert used by insert(). A row that clashes with the new one is
  // removed and the new values are written in its place, so stored columns are never merged: the
  // whole row comes from the passed entity.
  private final EntityInsertAdapter<CardFileInfoEntity> __insertAdapterOfCardFileInfoEntity;

  // Adapter for the strict insert used by insertNew(). It binds exactly the same 27 values as the
  // replacing adapter and differs only in the conflict clause, so a clash with an existing key
  // fails the statement instead of touching the old row.
  private final EntityInsertAdapter<CardFileInfoEntity> __insertAdapterOfCardFileInfoEntity_1;

  // Adapter for full-row updates keyed on id, shared by updateExisting() and
  // updateLocalCoalescedRow(). Every column is rewritten from the entity, so a field left stale in
  // the passed object overwrites whatever newer value the row held.
  private final EntityDeleteOrUpdateAdapter<CardFileInfoEntity> __updateAdapterOfCardFileInfoEntity;

  // Builds the three statement adapters once per DAO instance. No SQL runs here: each adapter only
  // supplies its query text and a bind routine, which DBUtil later drives on a connection it opens
  // for each call.
  public CardFileInfoEntityDao_Impl(final RoomDatabase __db) {
    this.__db = __db;
    // Replacing adapter, driven only by insert(); its query and bind layout must stay in step with
    // the other two adapters whenever the card columns change.
    this.__insertAdapterOfCardFileInfoEntity = new EntityInsertAdapter<CardFileInfoEntity>() {
      @Override
      protected String createQuery() {
        // nullif(?, 0) turns an id of 0 into NULL, so an entity that has never been stored lets
        // SQLite assign the key, while any other id is written as given. For example, id 0 yields
        // a freshly assigned id, while id 42 targets row 42 and, through OR REPLACE, replaces that
        // row if it already exists.
        return "INSERT OR REPLACE INTO `card` (`id`,`status`,`cloudPipelineReleased`,`cloudReleaseRequested`,`sourceDeviceType`,`ownerFingerprint`,`importProcessing`,`fileName`,`deviceFileKey`,`deviceMac`,`deviceDir`,`recordingId`,`duration`,`cardId`,`uploadUrl`,`objectKey`,`sessionId`,`title`,`createdAt`,`audioFilePath`,`transcriptFilePath`,`lastFlushAt`,`failureReason`,`lastErrorAt`,`recordingSourceErrorCode`,`measuredDurationMs`,`automaticTranscriptionApproved`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      // Placeholder numbers 1 to 27 follow the column list in createQuery one for one. Adding,
      // removing or reordering a column means renumbering every later bind call here and in the
      // other two adapters. Otherwise values land in the wrong columns, and for neighbours of the
      // same type nothing reports the mistake.
      @Override
      protected void bind(final SQLiteStatement statement,
          final CardFileInfoEntity entity) {
        // The id goes in unchanged; the mapping of 0 to NULL happens in SQL through nullif, not in
        // Java.
        statement.bindLong(1, entity.getId());
        statement.bindLong(2, entity.getStatus());
        // Booleans are stored as the integers 1 or 0; every read path below turns any nonzero
        // stored value back into true.
        final int _tmp = entity.getCloudPipelineReleased() ? 1 : 0;
        statement.bindLong(3, _tmp);
        final int _tmp_1 = entity.getCloudReleaseRequested() ? 1 : 0;
        statement.bindLong(4, _tmp_1);
        // Nullable columns follow one pattern: a null getter result binds SQL NULL, otherwise the
        // boxed value is unboxed and bound, here an Integer through bindLong.
        if (entity.getSourceDeviceType() == null) {
          statement.bindNull(5);
        } else {
          statement.bindLong(5, entity.getSourceDeviceType());
        }
        // ownerFingerprint may be stored as NULL. The owner filters in the queries and updates
        // below compare with =, which never selects a NULL owner, so such a row is invisible to
        // every owner-scoped statement.
        if (entity.getOwnerFingerprint() == null) {
          statement.bindNull(6);
        } else {
          statement.bindText(6, entity.getOwnerFingerprint());
        }
        // importProcessing may be NULL. Statements below treat NULL specially:
        // releaseImportedRecordingToCloud accepts NULL or 'CLOUD', and
        // countCloudBlockedDeviceFiles leaves NULL rows out of its count.
        if (entity.getImportProcessing() == null) {
          statement.bindNull(7);
        } else {
          statement.bindText(7, entity.getImportProcessing());
        }
        if (entity.getFileName() == null) {
          statement.bindNull(8);
        } else {
          statement.bindText(8, entity.getFileName());
        }
        // deviceFileKey may be stored as NULL or as an empty string. The status counts and the
        // legacy-key updates below treat both the same way, as a row with no device key.
        if (entity.getDeviceFileKey() == null) {
          statement.bindNull(9);
        } else {
          statement.bindText(9, entity.getDeviceFileKey());
        }
        if (entity.getDeviceMac() == null) {
          statement.bindNull(10);
        } else {
          statement.bindText(10, entity.getDeviceMac());
        }
        if (entity.getDeviceDir() == null) {
          statement.bindNull(11);
        } else {
          statement.bindText(11, entity.getDeviceDir());
        }
        if (entity.getRecordingId() == null) {
          statement.bindNull(12);
        } else {
          statement.bindText(12, entity.getRecordingId());
        }
        // duration is a primitive int on the entity, so it has no null branch and always binds a
        // number; position 13 sits between recordingId and cardId as in the column list.
        statement.bindLong(13, entity.getDuration());
        if (entity.getCardId() == null) {
          statement.bindNull(14);
        } else {
          statement.bindText(14, entity.getCardId());
        }
        if (entity.getUploadUrl() == null) {
          statement.bindNull(15);
        } else {
          statement.bindText(15, entity.getUploadUrl());
        }
        if (entity.getObjectKey() == null) {
          statement.bindNull(16);
        } else {
          statement.bindText(16, entity.getObjectKey());
        }
        if (entity.getSessionId() == null) {
          statement.bindNull(17);
        } else {
          statement.bindText(17, entity.getSessionId());
        }
        if (entity.getTitle() == null) {
          statement.bindNull(18);
        } else {
          statement.bindText(18, entity.getTitle());
        }
        // createdAt is a non-null long on the entity and binds directly at position 19.
        statement.bindLong(19, entity.getCreatedAt());
        if (entity.getAudioFilePath() == null) {
          statement.bindNull(20);
        } else {
          statement.bindText(20, entity.getAudioFilePath());
        }
        if (entity.getTranscriptFilePath() == null) {
          statement.bindNull(21);
        } else {
          statement.bindText(21, entity.getTranscriptFilePath());
        }
        // lastFlushAt, lastErrorAt and measuredDurationMs are nullable Long values. A null stays
        // NULL in the row, so a reader can tell an unset time apart from 0.
        if (entity.getLastFlushAt() == null) {
          statement.bindNull(22);
        } else {
          statement.bindLong(22, entity.getLastFlushAt());
        }
        if (entity.getFailureReason() == null) {
          statement.bindNull(23);
        } else {
          statement.bindText(23, entity.getFailureReason());
        }
        if (entity.getLastErrorAt() == null) {
          statement.bindNull(24);
        } else {
          statement.bindLong(24, entity.getLastErrorAt());
        }
        // recordingSourceErrorCode is also written directly by markLegacyDeviceIdentityConflict
        // and markRecordingSourceRejected, outside of any adapter.
        if (entity.getRecordingSourceErrorCode() == null) {
          statement.bindNull(25);
        } else {
          statement.bindText(25, entity.getRecordingSourceErrorCode());
        }
        if (entity.getMeasuredDurationMs() == null) {
          statement.bindNull(26);
        } else {
          statement.bindLong(26, entity.getMeasuredDurationMs());
        }
        // Last of the 27 placeholders; automaticTranscriptionApproved is written as 1 or 0 like
        // the other two flags.
        final int _tmp_2 = entity.getAutomaticTranscriptionApproved() ? 1 : 0;
        statement.bindLong(27, _tmp_2);
      }
    };
    // Same bind layout as the replacing adapter; only the conflict clause in its query differs, so
    // both must be edited together when the card columns change.
    this.__insertAdapterOfCardFileInfoEntity_1 = new EntityInsertAdapter<CardFileInfoEntity>() {
      @Override
      protected String createQuery() {
        // OR ABORT makes a key or constraint clash fail this statement and surface as an exception
        // from insertNew(), leaving the existing row as it was. With id 0, nullif still produces
        // NULL, so an entity that has never been stored inserts normally and receives a new key.
        return "INSERT OR ABORT INTO `card` (`id`,`status`,`cloudPipelineReleased`,`cloudReleaseRequested`,`sourceDeviceType`,`ownerFingerprint`,`importProcessing`,`fileName`,`deviceFileKey`,`deviceMac`,`deviceDir`,`recordingId`,`duration`,`cardId`,`uploadUrl`,`objectKey`,`sessionId`,`title`,`createdAt`,`audioFilePath`,`transcriptFilePath`,`lastFlushAt`,`failureReason`,`lastErrorAt`,`recordingSourceErrorCode`,`measuredDurationMs`,`automaticTranscriptionApproved`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(final SQLiteStatement statement,
          final CardFileInfoEntity entity) {
        // Positions 1 to 27 mirror the replacing adapter exactly, value for value.
        statement.bindLong(1, entity.getId());
        statement.bindLong(2, entity.getStatus());
        final int _tmp = entity.getCloudPipelineReleased() ? 1 : 0;
        statement.bindLong(3, _tmp);
        final int _tmp_1 = entity.getCloudReleaseRequested() ? 1 : 0;
        statement.bindLong(4, _tmp_1);
        if (entity.getSourceDeviceType() == null) {
          statement.bindNull(5);
        } else {
          statement.bindLong(5, entity.getSourceDeviceType());
        }
        if (entity.getOwnerFingerprint() == null) {
          statement.bindNull(6);
        } else {
          statement.bindText(6, entity.getOwnerFingerprint());
        }
        if (entity.getImportProcessing() == null) {
          statement.bindNull(7);
        } else {
          statement.bindText(7, entity.getImportProcessing());
        }
        if (entity.getFileName() == null) {
          statement.bindNull(8);
        } else {
          statement.bindText(8, entity.getFileName());
        }
        if (entity.getDeviceFileKey() == null) {
          statement.bindNull(9);
        } else {
          statement.bindText(9, entity.getDeviceFileKey());
        }
        if (entity.getDeviceMac() == null) {
          statement.bindNull(10);
        } else {
          statement.bindText(10, entity.getDeviceMac());
        }
        if (entity.getDeviceDir() == null) {
          statement.bindNull(11);
        } else {
          statement.bindText(11, entity.getDeviceDir());
        }
        if (entity.getRecordingId() == null) {
          statement.bindNull(12);
        } else {
          statement.bindText(12, entity.getRecordingId());
        }
        statement.bindLong(13, entity.getDuration());
        if (entity.getCardId() == null) {
          statement.bindNull(14);
        } else {
          statement.bindText(14, entity.getCardId());
        }
        if (entity.getUploadUrl() == null) {
          statement.bindNull(15);
        } else {
          statement.bindText(15, entity.getUploadUrl());
        }
        if (entity.getObjectKey() == null) {
          statement.bindNull(16);
        } else {
          statement.bindText(16, entity.getObjectKey());
        }
        if (entity.getSessionId() == null) {
          statement.bindNull(17);
        } else {
          statement.bindText(17, entity.getSessionId());
        }
        if (entity.getTitle() == null) {
          statement.bindNull(18);
        } else {
          statement.bindText(18, entity.getTitle());
        }
        statement.bindLong(19, entity.getCreatedAt());
        if (entity.getAudioFilePath() == null) {
          statement.bindNull(20);
        } else {
          statement.bindText(20, entity.getAudioFilePath());
        }
        if (entity.getTranscriptFilePath() == null) {
          statement.bindNull(21);
        } else {
          statement.bindText(21, entity.getTranscriptFilePath());
        }
        if (entity.getLastFlushAt() == null) {
          statement.bindNull(22);
        } else {
          statement.bindLong(22, entity.getLastFlushAt());
        }
        if (entity.getFailureReason() == null) {
          statement.bindNull(23);
        } else {
          statement.bindText(23, entity.getFailureReason());
        }
        if (entity.getLastErrorAt() == null) {
          statement.bindNull(24);
        } else {
          statement.bindLong(24, entity.getLastErrorAt());
        }
        if (entity.getRecordingSourceErrorCode() == null) {
          statement.bindNull(25);
        } else {
          statement.bindText(25, entity.getRecordingSourceErrorCode());
        }
        if (entity.getMeasuredDurationMs() == null) {
          statement.bindNull(26);
        } else {
          statement.bindLong(26, entity.getMeasuredDurationMs());
        }
        // Position 27 closes the list; the insert has no WHERE clause, so unlike the update
        // adapter there is no 28th value.
        final int _tmp_2 = entity.getAutomaticTranscriptionApproved() ? 1 : 0;
        statement.bindLong(27, _tmp_2);
      }
    };
    // Update adapter: 27 SET values plus the id again for the WHERE clause, 28 placeholders in
    // all.
    this.__updateAdapterOfCardFileInfoEntity = new EntityDeleteOrUpdateAdapter<CardFileInfoEntity>() {
      @Override
      protected String createQuery() {
        // SET `id` = ? rewrites the key with the same value that is bound again at position 28, so
        // the row keeps its id. OR ABORT turns a constraint clash into an exception and leaves the
        // row unchanged. When no row has that id, nothing is written and no error is raised.
        return "UPDATE OR ABORT `card` SET `id` = ?,`status` = ?,`cloudPipelineReleased` = ?,`cloudReleaseRequested` = ?,`sourceDeviceType` = ?,`ownerFingerprint` = ?,`importProcessing` = ?,`fileName` = ?,`deviceFileKey` = ?,`deviceMac` = ?,`deviceDir` = ?,`recordingId` = ?,`duration` = ?,`cardId` = ?,`uploadUrl` = ?,`objectKey` = ?,`sessionId` = ?,`title` = ?,`createdAt` = ?,`audioFilePath` = ?,`transcriptFilePath` = ?,`lastFlushAt` = ?,`failureReason` = ?,`lastErrorAt` = ?,`recordingSourceErrorCode` = ?,`measuredDurationMs` = ?,`automaticTranscriptionApproved` = ? WHERE `id` = ?";
      }

      @Override
      protected void bind(final SQLiteStatement statement,
          final CardFileInfoEntity entity) {
        // Position 1 feeds SET id; the identical value is bound again at position 28 for the WHERE
        // match.
        statement.bindLong(1, entity.getId());
        statement.bindLong(2, entity.getStatus());
        final int _tmp = entity.getCloudPipelineReleased() ? 1 : 0;
        statement.bindLong(3, _tmp);
        final int _tmp_1 = entity.getCloudReleaseRequested() ? 1 : 0;
        statement.bindLong(4, _tmp_1);
        if (entity.getSourceDeviceType() == null) {
          statement.bindNull(5);
        } else {
          statement.bindLong(5, entity.getSourceDeviceType());
        }
        if (entity.getOwnerFingerprint() == null) {
          statement.bindNull(6);
        } else {
          statement.bindText(6, entity.getOwnerFingerprint());
        }
        if (entity.getImportProcessing() == null) {
          statement.bindNull(7);
        } else {
          statement.bindText(7, entity.getImportProcessing());
        }
        if (entity.getFileName() == null) {
          statement.bindNull(8);
        } else {
          statement.bindText(8, entity.getFileName());
        }
        if (entity.getDeviceFileKey() == null) {
          statement.bindNull(9);
        } else {
          statement.bindText(9, entity.getDeviceFileKey());
        }
        if (entity.getDeviceMac() == null) {
          statement.bindNull(10);
        } else {
          statement.bindText(10, entity.getDeviceMac());
        }
        if (entity.getDeviceDir() == null) {
          statement.bindNull(11);
        } else {
          statement.bindText(11, entity.getDeviceDir());
        }
        if (entity.getRecordingId() == null) {
          statement.bindNull(12);
        } else {
          statement.bindText(12, entity.getRecordingId());
        }
        statement.bindLong(13, entity.getDuration());
        if (entity.getCardId() == null) {
          statement.bindNull(14);
        } else {
          statement.bindText(14, entity.getCardId());
        }
        if (entity.getUploadUrl() == null) {
          statement.bindNull(15);
        } else {
          statement.bindText(15, entity.getUploadUrl());
        }
        if (entity.getObjectKey() == null) {
          statement.bindNull(16);
        } else {
          statement.bindText(16, entity.getObjectKey());
        }
        if (entity.getSessionId() == null) {
          statement.bindNull(17);
        } else {
          statement.bindText(17, entity.getSessionId());
        }
        if (entity.getTitle() == null) {
          statement.bindNull(18);
        } else {
          statement.bindText(18, entity.getTitle());
        }
        statement.bindLong(19, entity.getCreatedAt());
        if (entity.getAudioFilePath() == null) {
          statement.bindNull(20);
        } else {
          statement.bindText(20, entity.getAudioFilePath());
        }
        if (entity.getTranscriptFilePath() == null) {
          statement.bindNull(21);
        } else {
          statement.bindText(21, entity.getTranscriptFilePath());
        }
        if (entity.getLastFlushAt() == null) {
          statement.bindNull(22);
        } else {
          statement.bindLong(22, entity.getLastFlushAt());
        }
        if (entity.getFailureReason() == null) {
          statement.bindNull(23);
        } else {
          statement.bindText(23, entity.getFailureReason());
        }
        if (entity.getLastErrorAt() == null) {
          statement.bindNull(24);
        } else {
          statement.bindLong(24, entity.getLastErrorAt());
        }
        if (entity.getRecordingSourceErrorCode() == null) {
          statement.bindNull(25);
        } else {
          statement.bindText(25, entity.getRecordingSourceErrorCode());
        }
        if (entity.getMeasuredDurationMs() == null) {
          statement.bindNull(26);
        } else {
          statement.bindLong(26, entity.getMeasuredDurationMs());
        }
        final int _tmp_2 = entity.getAutomaticTranscriptionApproved() ? 1 : 0;
        statement.bindLong(27, _tmp_2);
        // The 28th placeholder is the WHERE id. For an entity with id 17, positions 1 and 28 both
        // carry 17, so the statement finds row 17 and leaves its key at 17.
        statement.bindLong(28, entity.getId());
      }
    };
  }

  // Suspending insert that replaces on conflict and completes with the row id SQLite reports for
  // the inserted row. Seen from Java, the Object return is the Kotlin suspend result: either the
  // value itself or the suspension marker, with the value then delivered through $completion.
  @Override
  public Object insert(final CardFileInfoEntity cardFileInfoEntity,
      final Continuation<? super Long> $completion) {
    // The arguments false and true ask for a writable connection inside a transaction, so the
    // single insert commits or rolls back as a unit.
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      // The adapter binds the entity on the connection DBUtil opened and returns the id of the row
      // it inserted.
      return __insertAdapterOfCardFileInfoEntity.insertAndReturnId(_connection, cardFileInfoEntity);
    }, $completion);
  }

  // Suspending insert that fails instead of replacing when the row clashes with an existing one,
  // and completes with the new row id otherwise.
  @Override
  public Object insertNew(final CardFileInfoEntity cardFileInfoEntity,
      final Continuation<? super Long> $completion) {
    // Same connection and transaction setup as insert(); only the adapter differs.
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      return __insertAdapterOfCardFileInfoEntity_1.insertAndReturnId(_connection, cardFileInfoEntity);
    }, $completion);
  }

  // Suspending full-row update by id that completes with Unit. The changed-row count is discarded,
  // so a caller cannot tell from the result whether any row matched.
  @Override
  public Object updateExisting(final CardFileInfoEntity cardFileInfoEntity,
      final Continuation<? super Unit> $completion) {
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      // handle binds the entity and runs the update; its changed-row count is dropped here,
      // whereas updateLocalCoalescedRow returns it.
      __updateAdapterOfCardFileInfoEntity.handle(_connection, cardFileInfoEntity);
      return Unit.INSTANCE;
    }, $completion);
  }

  // Blocking counterpart of updateExisting() that returns the changed-row count from the update
  // adapter: 1 when a row with the entity's id exists, 0 otherwise. It runs on the calling thread,
  // and Room refuses blocking database access on the main thread unless the database allows
  // main-thread queries.
  @Override
  public int updateLocalCoalescedRow(final CardFileInfoEntity entity) {
    return DBUtil.performBlocking(__db, false, true, (_connection) -> {
      final int _result = __updateAdapterOfCardFileInfoEntity.handle(_connection, entity);
      return _result;
    });
  }

  // Runs the interface's default update body inside one transaction, so every DAO call that body
  // makes commits together or rolls back together if it throws. The override adds no logic of its
  // own; behaviour changes belong in the default method.
  @Override
  public Object update(final CardFileInfoEntity cardFileInfoEntity,
      final Continuation<? super Unit> $completion) {
    // The lambda receives the continuation of the transactional coroutine and hands it to the
    // default body, so that body's suspending DAO calls run within the transaction.
    return DBUtil.performInTransactionSuspending(__db, (__cont) -> CardFileInfoEntityDao.super.update(cardFileInfoEntity, __cont), $completion);
  }

  // Same transactional wrapper around the default updateCloudCallback body, which completes with
  // the CardFileInfoEntity that body produces.
  @Override
  public Object updateCloudCallback(final CardFileInfoEntity entity,
      final Continuation<? super CardFileInfoEntity> $completion) {
    return DBUtil.performInTransactionSuspending(__db, (__cont) -> CardFileInfoEntityDao.super.updateCloudCallback(entity, __cont), $completion);
  }

  // Blocking write transaction around the default coalesceLocalBoxRows body. The expected list,
  // owner and commitIfCurrent callback pass through untouched; the callback takes an action and
  // returns a boolean, and how it is used is decided in the default body.
  @Override
  public LocalBoxLedgerCoalesced coalesceLocalBoxRows(final List<CardFileInfoEntity> expected,
      final String owner, final Function1<? super Function0<Unit>, Boolean> commitIfCurrent) {
    return DBUtil.performBlocking(__db, false, true, (_connection) -> {
      // The lambda does not use the connection it receives. The default body reaches the table
      // through this DAO's own methods while the transaction opened by performBlocking is in
      // progress.
      return CardFileInfoEntityDao.super.coalesceLocalBoxRows(expected, owner, commitIfCurrent);
    });
  }

  // Blocking write transaction for the default fillMissingLegacyDeviceFileKey body, returning the
  // entity it yields. The related single-row statement in this class is
  // fillLegacyDeviceFileKeyIfMissing, which writes only while the stored key is NULL or empty.
  @Override
  public CardFileInfoEntity fillMissingLegacyDeviceFileKey(final CardFileInfoEntity expected,
      final String recoveredKey,
      final Function1<? super Function0<Unit>, Boolean> commitIfCurrent) {
    return DBUtil.performBlocking(__db, false, true, (_connection) -> {
      return CardFileInfoEntityDao.super.fillMissingLegacyDeviceFileKey(expected, recoveredKey, commitIfCurrent);
    });
  }

  // Blocking write transaction for the default holdAutomaticTranscription body, returning its
  // boolean. The related unconditional row update in this class is holdAutomaticTranscriptionRow.
  @Override
  public boolean holdAutomaticTranscription(final CardFileInfoEntity expected,
      final String reason, final Function1<? super Function0<Unit>, Boolean> commitIfCurrent) {
    return DBUtil.performBlocking(__db, false, true, (_connection) -> {
      return CardFileInfoEntityDao.super.holdAutomaticTranscription(expected, reason, commitIfCurrent);
    });
  }

  // Blocking write transaction for the default authorizeLocalRecordingCloudSelection body,
  // returning its int. The owner, the frozen list, the individualImport flag and the callback are
  // forwarded as given. The per-row statements authorizeLocalRecordingCloud and
  // authorizeIndependentLocalRecordingCloud in this class each report 0 or 1 changed rows.
  @Override
  public int authorizeLocalRecordingCloudSelection(final String owner,
      final List<CardFileInfoEntity> frozen, final boolean individualImport,
      final Function1<? super Function0<Unit>, Boolean> commitIfCurrent) {
    return DBUtil.performBlocking(__db, false, true, (_connection) -> {
      return CardFileInfoEntityDao.super.authorizeLocalRecordingCloudSelection(owner, frozen, individualImport, commitIfCurrent);
    });
  }

  // Suspending transaction around the default upsertBoxFileLedgerForDisplay body. current is a
  // no-argument callback returning a boolean, forwarded unchanged, and the body's result completes
  // the call.
  @Override
  public Object upsertBoxFileLedgerForDisplay(final CardFileInfoEntity info,
      final Function0<Boolean> current,
      final Continuation<? super CardFileInfoEntity> $completion) {
    return DBUtil.performInTransactionSuspending(__db, (__cont) -> CardFileInfoEntityDao.super.upsertBoxFileLedgerForDisplay(info, current, __cont), $completion);
  }

  // Suspending transaction around the default upsertBoxFileLedger body; if that body throws, every
  // write it made is rolled back together.
  @Override
  public Object upsertBoxFileLedger(final CardFileInfoEntity cardFileInfoEntity,
      final Continuation<? super CardFileInfoEntity> $completion) {
    return DBUtil.performInTransactionSuspending(__db, (__cont) -> CardFileInfoEntityDao.super.upsertBoxFileLedger(cardFileInfoEntity, __cont), $completion);
  }

  // Suspending transaction around the default upsertImportedRecordingLedger body, completing with
  // the entity that body returns.
  @Override
  public Object upsertImportedRecordingLedger(final CardFileInfoEntity cardFileInfoEntity,
      final Continuation<? super CardFileInfoEntity> $completion) {
    return DBUtil.performInTransactionSuspending(__db, (__cont) -> CardFileInfoEntityDao.super.upsertImportedRecordingLedger(cardFileInfoEntity, __cont), $completion);
  }

  // Cold flow of the row count of card. Room re-reads the count whenever its invalidation tracker
  // reports a write to card, so collectors see a value re-read after inserts, updates and deletes.
  // That makes the flow usable as a change signal as well as a count.
  @Override
  public Flow<Integer> observeCardFileTableChanges() {
    final String _sql = "SELECT COUNT(*) FROM card";
    // false means the count query runs without a transaction; the table array names card as the
    // only table whose changes trigger a re-read.
    return FlowUtil.createFlow(__db, false, new String[] {"card"}, (_connection) -> {
      // A fresh statement is prepared on each re-read and closed in the finally block below, even
      // if reading fails.
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        final Integer _result;
        // COUNT(*) without GROUP BY yields exactly one row, so step() finds it and the count sits
        // in column 0; an empty table gives 0.
        if (_stmt.step()) {
          final Integer _tmp;
          if (_stmt.isNull(0)) {
            _tmp = null;
          } else {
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
    });
  }

  // Suspending lookup by id that completes with the decoded entity, or with null when no row has
  // that id.
  @Override
  public Object queryById(final long id, final Continuation<? super CardFileInfoEntity> $completion) {
    final String _sql = "SELECT * FROM card WHERE id = ? LIMIT 1";
    // The arguments true and false select a read-only connection with no transaction, which is
    // enough for a single SELECT.
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        // The id is a primitive long, so there is no null case to bind.
        _stmt.bindLong(_argIndex, id);
        // Column positions are looked up by name in the SELECT * result, so the physical column
        // order of the table does not matter. Each lookup throws if the result lacks that column,
        // for example when the table schema and the entity disagree.
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfStatus = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "status");
        final int _columnIndexOfCloudPipelineReleased = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "cloudPipelineReleased");
        final int _columnIndexOfCloudReleaseRequested = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "cloudReleaseRequested");
        final int _columnIndexOfSourceDeviceType = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "sourceDeviceType");
        final int _columnIndexOfOwnerFingerprint = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "ownerFingerprint");
        final int _columnIndexOfImportProcessing = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "importProcessing");
        final int _columnIndexOfFileName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "fileName");
        final int _columnIndexOfDeviceFileKey = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "deviceFileKey");
        final int _columnIndexOfDeviceMac = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "deviceMac");
        final int _columnIndexOfDeviceDir = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "deviceDir");
        final int _columnIndexOfRecordingId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "recordingId");
        final int _columnIndexOfDuration = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "duration");
        final int _columnIndexOfCardId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "cardId");
        final int _columnIndexOfUploadUrl = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "uploadUrl");
        final int _columnIndexOfObjectKey = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "objectKey");
        final int _columnIndexOfSessionId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "sessionId");
        final int _columnIndexOfTitle = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "title");
        final int _columnIndexOfCreatedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "createdAt");
        final int _columnIndexOfAudioFilePath = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "audioFilePath");
        final int _columnIndexOfTranscriptFilePath = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "transcriptFilePath");
        final int _columnIndexOfLastFlushAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "lastFlushAt");
        final int _columnIndexOfFailureReason = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "failureReason");
        final int _columnIndexOfLastErrorAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "lastErrorAt");
        final int _columnIndexOfRecordingSourceErrorCode = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "recordingSourceErrorCode");
        final int _columnIndexOfMeasuredDurationMs = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "measuredDurationMs");
        final int _columnIndexOfAutomaticTranscriptionApproved = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "automaticTranscriptionApproved");
        final CardFileInfoEntity _result;
        // step() returns false when the id is absent, which leads to the null result below; with
        // LIMIT 1 at most one row is read.
        if (_stmt.step()) {
          final long _tmpId;
          _tmpId = _stmt.getLong(_columnIndexOfId);
          final int _tmpStatus;
          // Integer columns are read as long and narrowed to int. The cast keeps only the low 32
          // bits, so a stored value outside the int range would not come back as stored.
          _tmpStatus = (int) (_stmt.getLong(_columnIndexOfStatus));
          final boolean _tmpCloudPipelineReleased;
          final int _tmp;
          _tmp = (int) (_stmt.getLong(_columnIndexOfCloudPipelineReleased));
          // Any nonzero stored value counts as true, matching the 1 or 0 the adapters write.
          _tmpCloudPipelineReleased = _tmp != 0;
          final boolean _tmpCloudReleaseRequested;
          final int _tmp_1;
          _tmp_1 = (int) (_stmt.getLong(_columnIndexOfCloudReleaseRequested));
          _tmpCloudReleaseRequested = _tmp_1 != 0;
          final Integer _tmpSourceDeviceType;
          // Nullable columns are checked with isNull first, so that a NULL becomes Java null
          // rather than 0 or an empty string.
          if (_stmt.isNull(_columnIndexOfSourceDeviceType)) {
            _tmpSourceDeviceType = null;
          } else {
            _tmpSourceDeviceType = (int) (_stmt.getLong(_columnIndexOfSourceDeviceType));
          }
          final String _tmpOwnerFingerprint;
          if (_stmt.isNull(_columnIndexOfOwnerFingerprint)) {
            _tmpOwnerFingerprint = null;
          } else {
            _tmpOwnerFingerprint = _stmt.getText(_columnIndexOfOwnerFingerprint);
          }
          final String _tmpImportProcessing;
          if (_stmt.isNull(_columnIndexOfImportProcessing)) {
            _tmpImportProcessing = null;
          } else {
            _tmpImportProcessing = _stmt.getText(_columnIndexOfImportProcessing);
          }
          final String _tmpFileName;
          if (_stmt.isNull(_columnIndexOfFileName)) {
            _tmpFileName = null;
          } else {
            _tmpFileName = _stmt.getText(_columnIndexOfFileName);
          }
          final String _tmpDeviceFileKey;
          if (_stmt.isNull(_columnIndexOfDeviceFileKey)) {
            _tmpDeviceFileKey = null;
          } else {
            _tmpDeviceFileKey = _stmt.getText(_columnIndexOfDeviceFileKey);
          }
          final String _tmpDeviceMac;
          if (_stmt.isNull(_columnIndexOfDeviceMac)) {
            _tmpDeviceMac = null;
          } else {
            _tmpDeviceMac = _stmt.getText(_columnIndexOfDeviceMac);
          }
          final String _tmpDeviceDir;
          if (_stmt.isNull(_columnIndexOfDeviceDir)) {
            _tmpDeviceDir = null;
          } else {
            _tmpDeviceDir = _stmt.getText(_columnIndexOfDeviceDir);
          }
          final String _tmpRecordingId;
          if (_stmt.isNull(_columnIndexOfRecordingId)) {
            _tmpRecordingId = null;
          } else {
            _tmpRecordingId = _stmt.getText(_columnIndexOfRecordingId);
          }
          final int _tmpDuration;
          // duration has no null check because the entity field is a primitive int; a NULL in that
          // column would read back as 0.
          _tmpDuration = (int) (_stmt.getLong(_columnIndexOfDuration));
          final String _tmpCardId;
          if (_stmt.isNull(_columnIndexOfCardId)) {
            _tmpCardId = null;
          } else {
            _tmpCardId = _stmt.getText(_columnIndexOfCardId);
          }
          final String _tmpUploadUrl;
          if (_stmt.isNull(_columnIndexOfUploadUrl)) {
            _tmpUploadUrl = null;
          } else {
            _tmpUploadUrl = _stmt.getText(_columnIndexOfUploadUrl);
          }
          final String _tmpObjectKey;
          if (_stmt.isNull(_columnIndexOfObjectKey)) {
            _tmpObjectKey = null;
          } else {
            _tmpObjectKey = _stmt.getText(_columnIndexOfObjectKey);
          }
          final String _tmpSessionId;
          if (_stmt.isNull(_columnIndexOfSessionId)) {
            _tmpSessionId = null;
          } else {
            _tmpSessionId = _stmt.getText(_columnIndexOfSessionId);
          }
          final String _tmpTitle;
          if (_stmt.isNull(_columnIndexOfTitle)) {
            _tmpTitle = null;
          } else {
            _tmpTitle = _stmt.getText(_columnIndexOfTitle);
          }
          final long _tmpCreatedAt;
          // createdAt is read without a null check, mirroring its non-null binding in the
          // adapters.
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt);
          final String _tmpAudioFilePath;
          if (_stmt.isNull(_columnIndexOfAudioFilePath)) {
            _tmpAudioFilePath = null;
          } else {
            _tmpAudioFilePath = _stmt.getText(_columnIndexOfAudioFilePath);
          }
          final String _tmpTranscriptFilePath;
          if (_stmt.isNull(_columnIndexOfTranscriptFilePath)) {
            _tmpTranscriptFilePath = null;
          } else {
            _tmpTranscriptFilePath = _stmt.getText(_columnIndexOfTranscriptFilePath);
          }
          final Long _tmpLastFlushAt;
          if (_stmt.isNull(_columnIndexOfLastFlushAt)) {
            _tmpLastFlushAt = null;
          } else {
            _tmpLastFlushAt = _stmt.getLong(_columnIndexOfLastFlushAt);
          }
          final String _tmpFailureReason;
          if (_stmt.isNull(_columnIndexOfFailureReason)) {
            _tmpFailureReason = null;
          } else {
            _tmpFailureReason = _stmt.getText(_columnIndexOfFailureReason);
          }
          final Long _tmpLastErrorAt;
          if (_stmt.isNull(_columnIndexOfLastErrorAt)) {
            _tmpLastErrorAt = null;
          } else {
            _tmpLastErrorAt = _stmt.getLong(_columnIndexOfLastErrorAt);
          }
          final String _tmpRecordingSourceErrorCode;
          if (_stmt.isNull(_columnIndexOfRecordingSourceErrorCode)) {
            _tmpRecordingSourceErrorCode = null;
          } else {
            _tmpRecordingSourceErrorCode = _stmt.getText(_columnIndexOfRecordingSourceErrorCode);
          }
          final Long _tmpMeasuredDurationMs;
          if (_stmt.isNull(_columnIndexOfMeasuredDurationMs)) {
            _tmpMeasuredDurationMs = null;
          } else {
            _tmpMeasuredDurationMs = _stmt.getLong(_columnIndexOfMeasuredDurationMs);
          }
          final boolean _tmpAutomaticTranscriptionApproved;
          final int _tmp_2;
          _tmp_2 = (int) (_stmt.getLong(_columnIndexOfAutomaticTranscriptionApproved));
          _tmpAutomaticTranscriptionApproved = _tmp_2 != 0;
          // Arguments follow the entity constructor's parameter order, which here equals the
          // column order. Swapping two neighbours of the same type, such as two Strings, would
          // still compile and quietly exchange the fields.
          _result = new CardFileInfoEntity(_tmpId,_tmpStatus,_tmpCloudPipelineReleased,_tmpCloudReleaseRequested,_tmpSourceDeviceType,_tmpOwnerFingerprint,_tmpImportProcessing,_tmpFileName,_tmpDeviceFileKey,_tmpDeviceMac,_tmpDeviceDir,_tmpRecordingId,_tmpDuration,_tmpCardId,_tmpUploadUrl,_tmpObjectKey,_tmpSessionId,_tmpTitle,_tmpCreatedAt,_tmpAudioFilePath,_tmpTranscriptFilePath,_tmpLastFlushAt,_tmpFailureReason,_tmpLastErrorAt,_tmpRecordingSourceErrorCode,_tmpMeasuredDurationMs,_tmpAutomaticTranscriptionApproved);
        } else {
          // No row with that id: the method completes with null rather than throwing.
          _result = null;
        }
        return _result;
      } finally {
        // Closing in finally releases the prepared statement even when binding or decoding throws.
        _stmt.close();
      }
    }, $completion);
  }

  // Blocking count of this owner's rows whose deviceFileKey is in keys and whose importProcessing
  // holds some value other than 'CLOUD'. An empty keys list produces IN (), which SQLite treats as
  // matching nothing, so the result is 0.
  @Override
  public int countCloudBlockedDeviceFiles(final String owner, final List<String> keys) {
    final StringBuilder _stringBuilder = new StringBuilder();
    _stringBuilder.append("SELECT COUNT(*) FROM card WHERE ownerFingerprint = ");
    _stringBuilder.append("?");
    _stringBuilder.append(" AND deviceFileKey IN (");
    final int _inputSize = keys.size();
    // appendPlaceholders writes one ? per key, separated by commas; for three keys the SQL reads
    // IN (?,?,?).
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    // Rows with a NULL importProcessing and rows marked 'CLOUD' are both excluded, so only rows
    // carrying some other processing value are counted.
    _stringBuilder.append(" AND importProcessing IS NOT NULL AND importProcessing != 'CLOUD'");
    final String _sql = _stringBuilder.toString();
    // The SQL is built before the database call because the number of placeholders depends on the
    // list size; the count then runs on a read-only connection on the caller's thread.
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        // A null owner binds NULL, and ownerFingerprint = NULL is never true in SQL, so the count
        // is then 0.
        if (owner == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, owner);
        }
        // Keys start at placeholder 2 because the owner took 1; with keys [a, b] they fill
        // positions 2 and 3.
        _argIndex = 2;
        for (String _item : keys) {
          if (_item == null) {
            _stmt.bindNull(_argIndex);
          } else {
            _stmt.bindText(_argIndex, _item);
          }
          _argIndex++;
        }
        final int _result;
        if (_stmt.step()) {
          // A COUNT query yields a row, so the count is read from column 0; the else branch keeps
          // 0 as the fallback.
          _result = (int) (_stmt.getLong(0));
        } else {
          _result = 0;
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  // Suspending lookup of one row by deviceFileKey, completing with the entity or null. A null key
  // matches nothing, because = NULL is never true. When several rows share a key, LIMIT 1 without
  // ORDER BY does not fix which one is returned.
  @Override
  public Object queryByDeviceFileKey(final String deviceFileKey,
      final Continuation<? super CardFileInfoEntity> $completion) {
    final String _sql = "SELECT * FROM card WHERE deviceFileKey = ? LIMIT 1";
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (deviceFileKey == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, deviceFileKey);
        }
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfStatus = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "status");
        final int _columnIndexOfCloudPipelineReleased = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "cloudPipelineReleased");
        final int _columnIndexOfCloudReleaseRequested = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "cloudReleaseRequested");
        final int _columnIndexOfSourceDeviceType = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "sourceDeviceType");
        final int _columnIndexOfOwnerFingerprint = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "ownerFingerprint");
        final int _columnIndexOfImportProcessing = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "importProcessing");
        final int _columnIndexOfFileName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "fileName");
        final int _columnIndexOfDeviceFileKey = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "deviceFileKey");
        final int _columnIndexOfDeviceMac = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "deviceMac");
        final int _columnIndexOfDeviceDir = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "deviceDir");
        final int _columnIndexOfRecordingId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "recordingId");
        final int _columnIndexOfDuration = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "duration");
        final int _columnIndexOfCardId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "cardId");
        final int _columnIndexOfUploadUrl = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "uploadUrl");
        final int _columnIndexOfObjectKey = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "objectKey");
        final int _columnIndexOfSessionId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "sessionId");
        final int _columnIndexOfTitle = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "title");
        final int _columnIndexOfCreatedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "createdAt");
        final int _columnIndexOfAudioFilePath = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "audioFilePath");
        final int _columnIndexOfTranscriptFilePath = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "transcriptFilePath");
        final int _columnIndexOfLastFlushAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "lastFlushAt");
        final int _columnIndexOfFailureReason = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "failureReason");
        final int _columnIndexOfLastErrorAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "lastErrorAt");
        final int _columnIndexOfRecordingSourceErrorCode = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "recordingSourceErrorCode");
        final int _columnIndexOfMeasuredDurationMs = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "measuredDurationMs");
        final int _columnIndexOfAutomaticTranscriptionApproved = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "automaticTranscriptionApproved");
        final CardFileInfoEntity _result;
        // A false step() means no row has this key, so the method completes with null.
        if (_stmt.step()) {
          final long _tmpId;
          _tmpId = _stmt.getLong(_columnIndexOfId);
          final int _tmpStatus;
          _tmpStatus = (int) (_stmt.getLong(_columnIndexOfStatus));
          final boolean _tmpCloudPipelineReleased;
          final int _tmp;
          _tmp = (int) (_stmt.getLong(_columnIndexOfCloudPipelineReleased));
          _tmpCloudPipelineReleased = _tmp != 0;
          final boolean _tmpCloudReleaseRequested;
          final int _tmp_1;
          _tmp_1 = (int) (_stmt.getLong(_columnIndexOfCloudReleaseRequested));
          _tmpCloudReleaseRequested = _tmp_1 != 0;
          final Integer _tmpSourceDeviceType;
          if (_stmt.isNull(_columnIndexOfSourceDeviceType)) {
            _tmpSourceDeviceType = null;
          } else {
            _tmpSourceDeviceType = (int) (_stmt.getLong(_columnIndexOfSourceDeviceType));
          }
          final String _tmpOwnerFingerprint;
          if (_stmt.isNull(_columnIndexOfOwnerFingerprint)) {
            _tmpOwnerFingerprint = null;
          } else {
            _tmpOwnerFingerprint = _stmt.getText(_columnIndexOfOwnerFingerprint);
          }
          final String _tmpImportProcessing;
          if (_stmt.isNull(_columnIndexOfImportProcessing)) {
            _tmpImportProcessing = null;
          } else {
            _tmpImportProcessing = _stmt.getText(_columnIndexOfImportProcessing);
          }
          final String _tmpFileName;
          if (_stmt.isNull(_columnIndexOfFileName)) {
            _tmpFileName = null;
          } else {
            _tmpFileName = _stmt.getText(_columnIndexOfFileName);
          }
          final String _tmpDeviceFileKey;
          if (_stmt.isNull(_columnIndexOfDeviceFileKey)) {
            _tmpDeviceFileKey = null;
          } else {
            _tmpDeviceFileKey = _stmt.getText(_columnIndexOfDeviceFileKey);
          }
          final String _tmpDeviceMac;
          if (_stmt.isNull(_columnIndexOfDeviceMac)) {
            _tmpDeviceMac = null;
          } else {
            _tmpDeviceMac = _stmt.getText(_columnIndexOfDeviceMac);
          }
          final String _tmpDeviceDir;
          if (_stmt.isNull(_columnIndexOfDeviceDir)) {
            _tmpDeviceDir = null;
          } else {
            _tmpDeviceDir = _stmt.getText(_columnIndexOfDeviceDir);
          }
          final String _tmpRecordingId;
          if (_stmt.isNull(_columnIndexOfRecordingId)) {
            _tmpRecordingId = null;
          } else {
            _tmpRecordingId = _stmt.getText(_columnIndexOfRecordingId);
          }
          final int _tmpDuration;
          _tmpDuration = (int) (_stmt.getLong(_columnIndexOfDuration));
          final String _tmpCardId;
          if (_stmt.isNull(_columnIndexOfCardId)) {
            _tmpCardId = null;
          } else {
            _tmpCardId = _stmt.getText(_columnIndexOfCardId);
          }
          final String _tmpUploadUrl;
          if (_stmt.isNull(_columnIndexOfUploadUrl)) {
            _tmpUploadUrl = null;
          } else {
            _tmpUploadUrl = _stmt.getText(_columnIndexOfUploadUrl);
          }
          final String _tmpObjectKey;
          if (_stmt.isNull(_columnIndexOfObjectKey)) {
            _tmpObjectKey = null;
          } else {
            _tmpObjectKey = _stmt.getText(_columnIndexOfObjectKey);
          }
          final String _tmpSessionId;
          if (_stmt.isNull(_columnIndexOfSessionId)) {
            _tmpSessionId = null;
          } else {
            _tmpSessionId = _stmt.getText(_columnIndexOfSessionId);
          }
          final String _tmpTitle;
          if (_stmt.isNull(_columnIndexOfTitle)) {
            _tmpTitle = null;
          } else {
            _tmpTitle = _stmt.getText(_columnIndexOfTitle);
          }
          final long _tmpCreatedAt;
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt);
          final String _tmpAudioFilePath;
          if (_stmt.isNull(_columnIndexOfAudioFilePath)) {
            _tmpAudioFilePath = null;
          } else {
            _tmpAudioFilePath = _stmt.getText(_columnIndexOfAudioFilePath);
          }
          final String _tmpTranscriptFilePath;
          if (_stmt.isNull(_columnIndexOfTranscriptFilePath)) {
            _tmpTranscriptFilePath = null;
          } else {
            _tmpTranscriptFilePath = _stmt.getText(_columnIndexOfTranscriptFilePath);
          }
          final Long _tmpLastFlushAt;
          if (_stmt.isNull(_columnIndexOfLastFlushAt)) {
            _tmpLastFlushAt = null;
          } else {
            _tmpLastFlushAt = _stmt.getLong(_columnIndexOfLastFlushAt);
          }
          final String _tmpFailureReason;
          if (_stmt.isNull(_columnIndexOfFailureReason)) {
            _tmpFailureReason = null;
          } else {
            _tmpFailureReason = _stmt.getText(_columnIndexOfFailureReason);
          }
          final Long _tmpLastErrorAt;
          if (_stmt.isNull(_columnIndexOfLastErrorAt)) {
            _tmpLastErrorAt = null;
          } else {
            _tmpLastErrorAt = _stmt.getLong(_columnIndexOfLastErrorAt);
          }
          final String _tmpRecordingSourceErrorCode;
          if (_stmt.isNull(_columnIndexOfRecordingSourceErrorCode)) {
            _tmpRecordingSourceErrorCode = null;
          } else {
            _tmpRecordingSourceErrorCode = _stmt.getText(_columnIndexOfRecordingSourceErrorCode);
          }
          final Long _tmpMeasuredDurationMs;
          if (_stmt.isNull(_columnIndexOfMeasuredDurationMs)) {
            _tmpMeasuredDurationMs = null;
          } else {
            _tmpMeasuredDurationMs = _stmt.getLong(_columnIndexOfMeasuredDurationMs);
          }
          final boolean _tmpAutomaticTranscriptionApproved;
          final int _tmp_2;
          _tmp_2 = (int) (_stmt.getLong(_columnIndexOfAutomaticTranscriptionApproved));
          _tmpAutomaticTranscriptionApproved = _tmp_2 != 0;
          // Fields are decoded exactly as in queryById; any change to the entity constructor must
          // be mirrored in every such block in this class.
          _result = new CardFileInfoEntity(_tmpId,_tmpStatus,_tmpCloudPipelineReleased,_tmpCloudReleaseRequested,_tmpSourceDeviceType,_tmpOwnerFingerprint,_tmpImportProcessing,_tmpFileName,_tmpDeviceFileKey,_tmpDeviceMac,_tmpDeviceDir,_tmpRecordingId,_tmpDuration,_tmpCardId,_tmpUploadUrl,_tmpObjectKey,_tmpSessionId,_tmpTitle,_tmpCreatedAt,_tmpAudioFilePath,_tmpTranscriptFilePath,_tmpLastFlushAt,_tmpFailureReason,_tmpLastErrorAt,_tmpRecordingSourceErrorCode,_tmpMeasuredDurationMs,_tmpAutomaticTranscriptionApproved);
        } else {
          _result = null;
        }
        return _result;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Suspending fetch of every row whose cardId is one of cardIds and whose ownerFingerprint equals
  // owner. The list follows whatever order SQLite produces, since the query has no ORDER BY. An
  // empty cardIds list, or a null owner, yields an empty list.
  @Override
  public Object queryDeviceSourcesForCards(final List<String> cardIds,
      final String owner,
      final Continuation<? super List<CardFileInfoEntity>> $completion) {
    final StringBuilder _stringBuilder = new StringBuilder();
    _stringBuilder.append("SELECT * FROM card WHERE cardId IN (");
    final int _inputSize = cardIds.size();
    // One placeholder per card id comes before the owner placeholder, the reverse of the layout in
    // countCloudBlockedDeviceFiles.
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(") AND ownerFingerprint = ");
    _stringBuilder.append("?");
    final String _sql = _stringBuilder.toString();
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        for (String _item : cardIds) {
          if (_item == null) {
            _stmt.bindNull(_argIndex);
          } else {
            _stmt.bindText(_argIndex, _item);
          }
          _argIndex++;
        }
        // The owner's index is computed from the list size: with 3 card ids, they occupy positions
        // 1 to 3 and the owner binds at 4. Keeping this in step with the placeholder count is what
        // allows the list length to vary.
        _argIndex = 1 + _inputSize;
        if (owner == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, owner);
        }
        // Column lookups come after binding; they depend only on the shape of the result, not on
        // the bound values.
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfStatus = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "status");
        final int _columnIndexOfCloudPipelineReleased = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "cloudPipelineReleased");
        final int _columnIndexOfCloudReleaseRequested = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "cloudReleaseRequested");
        final int _columnIndexOfSourceDeviceType = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "sourceDeviceType");
        final int _columnIndexOfOwnerFingerprint = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "ownerFingerprint");
        final int _columnIndexOfImportProcessing = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "importProcessing");
        final int _columnIndexOfFileName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "fileName");
        final int _columnIndexOfDeviceFileKey = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "deviceFileKey");
        final int _columnIndexOfDeviceMac = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "deviceMac");
        final int _columnIndexOfDeviceDir = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "deviceDir");
        final int _columnIndexOfRecordingId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "recordingId");
        final int _columnIndexOfDuration = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "duration");
        final int _columnIndexOfCardId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "cardId");
        final int _columnIndexOfUploadUrl = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "uploadUrl");
        final int _columnIndexOfObjectKey = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "objectKey");
        final int _columnIndexOfSessionId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "sessionId");
        final int _columnIndexOfTitle = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "title");
        final int _columnIndexOfCreatedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "createdAt");
        final int _columnIndexOfAudioFilePath = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "audioFilePath");
        final int _columnIndexOfTranscriptFilePath = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "transcriptFilePath");
        final int _columnIndexOfLastFlushAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "lastFlushAt");
        final int _columnIndexOfFailureReason = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "failureReason");
        final int _columnIndexOfLastErrorAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "lastErrorAt");
        final int _columnIndexOfRecordingSourceErrorCode = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "recordingSourceErrorCode");
        final int _columnIndexOfMeasuredDurationMs = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "measuredDurationMs");
        final int _columnIndexOfAutomaticTranscriptionApproved = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "automaticTranscriptionApproved");
        final List<CardFileInfoEntity> _result = new ArrayList<CardFileInfoEntity>();
        // Every matching row is read; no match leaves the list empty rather than null.
        while (_stmt.step()) {
          final CardFileInfoEntity _item_1;
          final long _tmpId;
          _tmpId = _stmt.getLong(_columnIndexOfId);
          final int _tmpStatus;
          _tmpStatus = (int) (_stmt.getLong(_columnIndexOfStatus));
          final boolean _tmpCloudPipelineReleased;
          final int _tmp;
          _tmp = (int) (_stmt.getLong(_columnIndexOfCloudPipelineReleased));
          _tmpCloudPipelineReleased = _tmp != 0;
          final boolean _tmpCloudReleaseRequested;
          final int _tmp_1;
          _tmp_1 = (int) (_stmt.getLong(_columnIndexOfCloudReleaseRequested));
          _tmpCloudReleaseRequested = _tmp_1 != 0;
          final Integer _tmpSourceDeviceType;
          if (_stmt.isNull(_columnIndexOfSourceDeviceType)) {
            _tmpSourceDeviceType = null;
          } else {
            _tmpSourceDeviceType = (int) (_stmt.getLong(_columnIndexOfSourceDeviceType));
          }
          final String _tmpOwnerFingerprint;
          if (_stmt.isNull(_columnIndexOfOwnerFingerprint)) {
            _tmpOwnerFingerprint = null;
          } else {
            _tmpOwnerFingerprint = _stmt.getText(_columnIndexOfOwnerFingerprint);
          }
          final String _tmpImportProcessing;
          if (_stmt.isNull(_columnIndexOfImportProcessing)) {
            _tmpImportProcessing = null;
          } else {
            _tmpImportProcessing = _stmt.getText(_columnIndexOfImportProcessing);
          }
          final String _tmpFileName;
          if (_stmt.isNull(_columnIndexOfFileName)) {
            _tmpFileName = null;
          } else {
            _tmpFileName = _stmt.getText(_columnIndexOfFileName);
          }
          final String _tmpDeviceFileKey;
          if (_stmt.isNull(_columnIndexOfDeviceFileKey)) {
            _tmpDeviceFileKey = null;
          } else {
            _tmpDeviceFileKey = _stmt.getText(_columnIndexOfDeviceFileKey);
          }
          final String _tmpDeviceMac;
          if (_stmt.isNull(_columnIndexOfDeviceMac)) {
            _tmpDeviceMac = null;
          } else {
            _tmpDeviceMac = _stmt.getText(_columnIndexOfDeviceMac);
          }
          final String _tmpDeviceDir;
          if (_stmt.isNull(_columnIndexOfDeviceDir)) {
            _tmpDeviceDir = null;
          } else {
            _tmpDeviceDir = _stmt.getText(_columnIndexOfDeviceDir);
          }
          final String _tmpRecordingId;
          if (_stmt.isNull(_columnIndexOfRecordingId)) {
            _tmpRecordingId = null;
          } else {
            _tmpRecordingId = _stmt.getText(_columnIndexOfRecordingId);
          }
          final int _tmpDuration;
          _tmpDuration = (int) (_stmt.getLong(_columnIndexOfDuration));
          final String _tmpCardId;
          if (_stmt.isNull(_columnIndexOfCardId)) {
            _tmpCardId = null;
          } else {
            _tmpCardId = _stmt.getText(_columnIndexOfCardId);
          }
          final String _tmpUploadUrl;
          if (_stmt.isNull(_columnIndexOfUploadUrl)) {
            _tmpUploadUrl = null;
          } else {
            _tmpUploadUrl = _stmt.getText(_columnIndexOfUploadUrl);
          }
          final String _tmpObjectKey;
          if (_stmt.isNull(_columnIndexOfObjectKey)) {
            _tmpObjectKey = null;
          } else {
            _tmpObjectKey = _stmt.getText(_columnIndexOfObjectKey);
          }
          final String _tmpSessionId;
          if (_stmt.isNull(_columnIndexOfSessionId)) {
            _tmpSessionId = null;
          } else {
            _tmpSessionId = _stmt.getText(_columnIndexOfSessionId);
          }
          final String _tmpTitle;
          if (_stmt.isNull(_columnIndexOfTitle)) {
            _tmpTitle = null;
          } else {
            _tmpTitle = _stmt.getText(_columnIndexOfTitle);
          }
          final long _tmpCreatedAt;
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt);
          final String _tmpAudioFilePath;
          if (_stmt.isNull(_columnIndexOfAudioFilePath)) {
            _tmpAudioFilePath = null;
          } else {
            _tmpAudioFilePath = _stmt.getText(_columnIndexOfAudioFilePath);
          }
          final String _tmpTranscriptFilePath;
          if (_stmt.isNull(_columnIndexOfTranscriptFilePath)) {
            _tmpTranscriptFilePath = null;
          } else {
            _tmpTranscriptFilePath = _stmt.getText(_columnIndexOfTranscriptFilePath);
          }
          final Long _tmpLastFlushAt;
          if (_stmt.isNull(_columnIndexOfLastFlushAt)) {
            _tmpLastFlushAt = null;
          } else {
            _tmpLastFlushAt = _stmt.getLong(_columnIndexOfLastFlushAt);
          }
          final String _tmpFailureReason;
          if (_stmt.isNull(_columnIndexOfFailureReason)) {
            _tmpFailureReason = null;
          } else {
            _tmpFailureReason = _stmt.getText(_columnIndexOfFailureReason);
          }
          final Long _tmpLastErrorAt;
          if (_stmt.isNull(_columnIndexOfLastErrorAt)) {
            _tmpLastErrorAt = null;
          } else {
            _tmpLastErrorAt = _stmt.getLong(_columnIndexOfLastErrorAt);
          }
          final String _tmpRecordingSourceErrorCode;
          if (_stmt.isNull(_columnIndexOfRecordingSourceErrorCode)) {
            _tmpRecordingSourceErrorCode = null;
          } else {
            _tmpRecordingSourceErrorCode = _stmt.getText(_columnIndexOfRecordingSourceErrorCode);
          }
          final Long _tmpMeasuredDurationMs;
          if (_stmt.isNull(_columnIndexOfMeasuredDurationMs)) {
            _tmpMeasuredDurationMs = null;
          } else {
            _tmpMeasuredDurationMs = _stmt.getLong(_columnIndexOfMeasuredDurationMs);
          }
          final boolean _tmpAutomaticTranscriptionApproved;
          final int _tmp_2;
          _tmp_2 = (int) (_stmt.getLong(_columnIndexOfAutomaticTranscriptionApproved));
          _tmpAutomaticTranscriptionApproved = _tmp_2 != 0;
          // Each row becomes a new entity, appended in the order the rows were read.
          _item_1 = new CardFileInfoEntity(_tmpId,_tmpStatus,_tmpCloudPipelineReleased,_tmpCloudReleaseRequested,_tmpSourceDeviceType,_tmpOwnerFingerprint,_tmpImportProcessing,_tmpFileName,_tmpDeviceFileKey,_tmpDeviceMac,_tmpDeviceDir,_tmpRecordingId,_tmpDuration,_tmpCardId,_tmpUploadUrl,_tmpObjectKey,_tmpSessionId,_tmpTitle,_tmpCreatedAt,_tmpAudioFilePath,_tmpTranscriptFilePath,_tmpLastFlushAt,_tmpFailureReason,_tmpLastErrorAt,_tmpRecordingSourceErrorCode,_tmpMeasuredDurationMs,_tmpAutomaticTranscriptionApproved);
          _result.add(_item_1);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Suspending list of rows for one device type and owner whose cloud release was requested but
  // not yet marked released, in ascending id order.
  @Override
  public Object queryRequestedCloudReleases(final int sourceDeviceType,
      final String ownerFingerprint,
      final Continuation<? super List<CardFileInfoEntity>> $completion) {
    // Rows with status 12 are held back unless automaticTranscriptionApproved is 1; every other
    // status passes that clause. The same conditions on the two flags and the status appear in
    // releaseImportedRecordingToCloud, which also restricts importProcessing to NULL or 'CLOUD' —
    // a condition this query does not apply.
    final String _sql = "\n" + 
            "        SELECT * FROM card\n" + 
            "        WHERE cloudReleaseRequested = 1\n" + 
            "          AND cloudPipelineReleased = 0\n" + 
            "          AND (status != 12 OR automaticTranscriptionApproved = 1)\n" + 
            "          AND sourceDeviceType = ?\n" + 
            "          AND ownerFingerprint = ?\n" + 
            "        ORDER BY id ASC\n" + 
            "        ";
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        // sourceDeviceType is a primitive int and binds at position 1, the owner at 2; a null
        // owner matches no rows.
        _stmt.bindLong(_argIndex, sourceDeviceType);
        _argIndex = 2;
        if (ownerFingerprint == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, ownerFingerprint);
        }
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfStatus = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "status");
        final int _columnIndexOfCloudPipelineReleased = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "cloudPipelineReleased");
        final int _columnIndexOfCloudReleaseRequested = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "cloudReleaseRequested");
        final int _columnIndexOfSourceDeviceType = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "sourceDeviceType");
        final int _columnIndexOfOwnerFingerprint = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "ownerFingerprint");
        final int _columnIndexOfImportProcessing = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "importProcessing");
        final int _columnIndexOfFileName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "fileName");
        final int _columnIndexOfDeviceFileKey = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "deviceFileKey");
        final int _columnIndexOfDeviceMac = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "deviceMac");
        final int _columnIndexOfDeviceDir = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "deviceDir");
        final int _columnIndexOfRecordingId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "recordingId");
        final int _columnIndexOfDuration = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "duration");
        final int _columnIndexOfCardId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "cardId");
        final int _columnIndexOfUploadUrl = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "uploadUrl");
        final int _columnIndexOfObjectKey = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "objectKey");
        final int _columnIndexOfSessionId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "sessionId");
        final int _columnIndexOfTitle = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "title");
        final int _columnIndexOfCreatedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "createdAt");
        final int _columnIndexOfAudioFilePath = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "audioFilePath");
        final int _columnIndexOfTranscriptFilePath = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "transcriptFilePath");
        final int _columnIndexOfLastFlushAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "lastFlushAt");
        final int _columnIndexOfFailureReason = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "failureReason");
        final int _columnIndexOfLastErrorAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "lastErrorAt");
        final int _columnIndexOfRecordingSourceErrorCode = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "recordingSourceErrorCode");
        final int _columnIndexOfMeasuredDurationMs = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "measuredDurationMs");
        final int _columnIndexOfAutomaticTranscriptionApproved = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "automaticTranscriptionApproved");
        final List<CardFileInfoEntity> _result = new ArrayList<CardFileInfoEntity>();
        // Because of ORDER BY id ASC, a row with id 5 comes before one with id 9 in the returned
        // list.
        while (_stmt.step()) {
          final CardFileInfoEntity _item;
          final long _tmpId;
          _tmpId = _stmt.getLong(_columnIndexOfId);
          final int _tmpStatus;
          _tmpStatus = (int) (_stmt.getLong(_columnIndexOfStatus));
          final boolean _tmpCloudPipelineReleased;
          final int _tmp;
          _tmp = (int) (_stmt.getLong(_columnIndexOfCloudPipelineReleased));
          _tmpCloudPipelineReleased = _tmp != 0;
          final boolean _tmpCloudReleaseRequested;
          final int _tmp_1;
          _tmp_1 = (int) (_stmt.getLong(_columnIndexOfCloudReleaseRequested));
          _tmpCloudReleaseRequested = _tmp_1 != 0;
          final Integer _tmpSourceDeviceType;
          if (_stmt.isNull(_columnIndexOfSourceDeviceType)) {
            _tmpSourceDeviceType = null;
          } else {
            _tmpSourceDeviceType = (int) (_stmt.getLong(_columnIndexOfSourceDeviceType));
          }
          final String _tmpOwnerFingerprint;
          if (_stmt.isNull(_columnIndexOfOwnerFingerprint)) {
            _tmpOwnerFingerprint = null;
          } else {
            _tmpOwnerFingerprint = _stmt.getText(_columnIndexOfOwnerFingerprint);
          }
          final String _tmpImportProcessing;
          if (_stmt.isNull(_columnIndexOfImportProcessing)) {
            _tmpImportProcessing = null;
          } else {
            _tmpImportProcessing = _stmt.getText(_columnIndexOfImportProcessing);
          }
          final String _tmpFileName;
          if (_stmt.isNull(_columnIndexOfFileName)) {
            _tmpFileName = null;
          } else {
            _tmpFileName = _stmt.getText(_columnIndexOfFileName);
          }
          final String _tmpDeviceFileKey;
          if (_stmt.isNull(_columnIndexOfDeviceFileKey)) {
            _tmpDeviceFileKey = null;
          } else {
            _tmpDeviceFileKey = _stmt.getText(_columnIndexOfDeviceFileKey);
          }
          final String _tmpDeviceMac;
          if (_stmt.isNull(_columnIndexOfDeviceMac)) {
            _tmpDeviceMac = null;
          } else {
            _tmpDeviceMac = _stmt.getText(_columnIndexOfDeviceMac);
          }
          final String _tmpDeviceDir;
          if (_stmt.isNull(_columnIndexOfDeviceDir)) {
            _tmpDeviceDir = null;
          } else {
            _tmpDeviceDir = _stmt.getText(_columnIndexOfDeviceDir);
          }
          final String _tmpRecordingId;
          if (_stmt.isNull(_columnIndexOfRecordingId)) {
            _tmpRecordingId = null;
          } else {
            _tmpRecordingId = _stmt.getText(_columnIndexOfRecordingId);
          }
          final int _tmpDuration;
          _tmpDuration = (int) (_stmt.getLong(_columnIndexOfDuration));
          final String _tmpCardId;
          if (_stmt.isNull(_columnIndexOfCardId)) {
            _tmpCardId = null;
          } else {
            _tmpCardId = _stmt.getText(_columnIndexOfCardId);
          }
          final String _tmpUploadUrl;
          if (_stmt.isNull(_columnIndexOfUploadUrl)) {
            _tmpUploadUrl = null;
          } else {
            _tmpUploadUrl = _stmt.getText(_columnIndexOfUploadUrl);
          }
          final String _tmpObjectKey;
          if (_stmt.isNull(_columnIndexOfObjectKey)) {
            _tmpObjectKey = null;
          } else {
            _tmpObjectKey = _stmt.getText(_columnIndexOfObjectKey);
          }
          final String _tmpSessionId;
          if (_stmt.isNull(_columnIndexOfSessionId)) {
            _tmpSessionId = null;
          } else {
            _tmpSessionId = _stmt.getText(_columnIndexOfSessionId);
          }
          final String _tmpTitle;
          if (_stmt.isNull(_columnIndexOfTitle)) {
            _tmpTitle = null;
          } else {
            _tmpTitle = _stmt.getText(_columnIndexOfTitle);
          }
          final long _tmpCreatedAt;
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt);
          final String _tmpAudioFilePath;
          if (_stmt.isNull(_columnIndexOfAudioFilePath)) {
            _tmpAudioFilePath = null;
          } else {
            _tmpAudioFilePath = _stmt.getText(_columnIndexOfAudioFilePath);
          }
          final String _tmpTranscriptFilePath;
          if (_stmt.isNull(_columnIndexOfTranscriptFilePath)) {
            _tmpTranscriptFilePath = null;
          } else {
            _tmpTranscriptFilePath = _stmt.getText(_columnIndexOfTranscriptFilePath);
          }
          final Long _tmpLastFlushAt;
          if (_stmt.isNull(_columnIndexOfLastFlushAt)) {
            _tmpLastFlushAt = null;
          } else {
            _tmpLastFlushAt = _stmt.getLong(_columnIndexOfLastFlushAt);
          }
          final String _tmpFailureReason;
          if (_stmt.isNull(_columnIndexOfFailureReason)) {
            _tmpFailureReason = null;
          } else {
            _tmpFailureReason = _stmt.getText(_columnIndexOfFailureReason);
          }
          final Long _tmpLastErrorAt;
          if (_stmt.isNull(_columnIndexOfLastErrorAt)) {
            _tmpLastErrorAt = null;
          } else {
            _tmpLastErrorAt = _stmt.getLong(_columnIndexOfLastErrorAt);
          }
          final String _tmpRecordingSourceErrorCode;
          if (_stmt.isNull(_columnIndexOfRecordingSourceErrorCode)) {
            _tmpRecordingSourceErrorCode = null;
          } else {
            _tmpRecordingSourceErrorCode = _stmt.getText(_columnIndexOfRecordingSourceErrorCode);
          }
          final Long _tmpMeasuredDurationMs;
          if (_stmt.isNull(_columnIndexOfMeasuredDurationMs)) {
            _tmpMeasuredDurationMs = null;
          } else {
            _tmpMeasuredDurationMs = _stmt.getLong(_columnIndexOfMeasuredDurationMs);
          }
          final boolean _tmpAutomaticTranscriptionApproved;
          final int _tmp_2;
          _tmp_2 = (int) (_stmt.getLong(_columnIndexOfAutomaticTranscriptionApproved));
          _tmpAutomaticTranscriptionApproved = _tmp_2 != 0;
          _item = new CardFileInfoEntity(_tmpId,_tmpStatus,_tmpCloudPipelineReleased,_tmpCloudReleaseRequested,_tmpSourceDeviceType,_tmpOwnerFingerprint,_tmpImportProcessing,_tmpFileName,_tmpDeviceFileKey,_tmpDeviceMac,_tmpDeviceDir,_tmpRecordingId,_tmpDuration,_tmpCardId,_tmpUploadUrl,_tmpObjectKey,_tmpSessionId,_tmpTitle,_tmpCreatedAt,_tmpAudioFilePath,_tmpTranscriptFilePath,_tmpLastFlushAt,_tmpFailureReason,_tmpLastErrorAt,_tmpRecordingSourceErrorCode,_tmpMeasuredDurationMs,_tmpAutomaticTranscriptionApproved);
          _result.add(_item);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Blocking version of queryById, with the same SQL and decoding, for code that cannot suspend;
  // it returns the entity or null directly.
  @Override
  public CardFileInfoEntity queryByIdForAuthorization(final long id) {
    final String _sql = "SELECT * FROM card WHERE id = ? LIMIT 1";
    // Read-only blocking call on the caller's thread; the statement is prepared and closed within
    // this single call.
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, id);
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfStatus = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "status");
        final int _columnIndexOfCloudPipelineReleased = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "cloudPipelineReleased");
        final int _columnIndexOfCloudReleaseRequested = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "cloudReleaseRequested");
        final int _columnIndexOfSourceDeviceType = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "sourceDeviceType");
        final int _columnIndexOfOwnerFingerprint = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "ownerFingerprint");
        final int _columnIndexOfImportProcessing = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "importProcessing");
        final int _columnIndexOfFileName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "fileName");
        final int _columnIndexOfDeviceFileKey = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "deviceFileKey");
        final int _columnIndexOfDeviceMac = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "deviceMac");
        final int _columnIndexOfDeviceDir = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "deviceDir");
        final int _columnIndexOfRecordingId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "recordingId");
        final int _columnIndexOfDuration = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "duration");
        final int _columnIndexOfCardId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "cardId");
        final int _columnIndexOfUploadUrl = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "uploadUrl");
        final int _columnIndexOfObjectKey = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "objectKey");
        final int _columnIndexOfSessionId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "sessionId");
        final int _columnIndexOfTitle = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "title");
        final int _columnIndexOfCreatedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "createdAt");
        final int _columnIndexOfAudioFilePath = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "audioFilePath");
        final int _columnIndexOfTranscriptFilePath = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "transcriptFilePath");
        final int _columnIndexOfLastFlushAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "lastFlushAt");
        final int _columnIndexOfFailureReason = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "failureReason");
        final int _columnIndexOfLastErrorAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "lastErrorAt");
        final int _columnIndexOfRecordingSourceErrorCode = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "recordingSourceErrorCode");
        final int _columnIndexOfMeasuredDurationMs = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "measuredDurationMs");
        final int _columnIndexOfAutomaticTranscriptionApproved = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "automaticTranscriptionApproved");
        final CardFileInfoEntity _result;
        if (_stmt.step()) {
          final long _tmpId;
          _tmpId = _stmt.getLong(_columnIndexOfId);
          final int _tmpStatus;
          _tmpStatus = (int) (_stmt.getLong(_columnIndexOfStatus));
          final boolean _tmpCloudPipelineReleased;
          final int _tmp;
          _tmp = (int) (_stmt.getLong(_columnIndexOfCloudPipelineReleased));
          _tmpCloudPipelineReleased = _tmp != 0;
          final boolean _tmpCloudReleaseRequested;
          final int _tmp_1;
          _tmp_1 = (int) (_stmt.getLong(_columnIndexOfCloudReleaseRequested));
          _tmpCloudReleaseRequested = _tmp_1 != 0;
          final Integer _tmpSourceDeviceType;
          if (_stmt.isNull(_columnIndexOfSourceDeviceType)) {
            _tmpSourceDeviceType = null;
          } else {
            _tmpSourceDeviceType = (int) (_stmt.getLong(_columnIndexOfSourceDeviceType));
          }
          final String _tmpOwnerFingerprint;
          if (_stmt.isNull(_columnIndexOfOwnerFingerprint)) {
            _tmpOwnerFingerprint = null;
          } else {
            _tmpOwnerFingerprint = _stmt.getText(_columnIndexOfOwnerFingerprint);
          }
          final String _tmpImportProcessing;
          if (_stmt.isNull(_columnIndexOfImportProcessing)) {
            _tmpImportProcessing = null;
          } else {
            _tmpImportProcessing = _stmt.getText(_columnIndexOfImportProcessing);
          }
          final String _tmpFileName;
          if (_stmt.isNull(_columnIndexOfFileName)) {
            _tmpFileName = null;
          } else {
            _tmpFileName = _stmt.getText(_columnIndexOfFileName);
          }
          final String _tmpDeviceFileKey;
          if (_stmt.isNull(_columnIndexOfDeviceFileKey)) {
            _tmpDeviceFileKey = null;
          } else {
            _tmpDeviceFileKey = _stmt.getText(_columnIndexOfDeviceFileKey);
          }
          final String _tmpDeviceMac;
          if (_stmt.isNull(_columnIndexOfDeviceMac)) {
            _tmpDeviceMac = null;
          } else {
            _tmpDeviceMac = _stmt.getText(_columnIndexOfDeviceMac);
          }
          final String _tmpDeviceDir;
          if (_stmt.isNull(_columnIndexOfDeviceDir)) {
            _tmpDeviceDir = null;
          } else {
            _tmpDeviceDir = _stmt.getText(_columnIndexOfDeviceDir);
          }
          final String _tmpRecordingId;
          if (_stmt.isNull(_columnIndexOfRecordingId)) {
            _tmpRecordingId = null;
          } else {
            _tmpRecordingId = _stmt.getText(_columnIndexOfRecordingId);
          }
          final int _tmpDuration;
          _tmpDuration = (int) (_stmt.getLong(_columnIndexOfDuration));
          final String _tmpCardId;
          if (_stmt.isNull(_columnIndexOfCardId)) {
            _tmpCardId = null;
          } else {
            _tmpCardId = _stmt.getText(_columnIndexOfCardId);
          }
          final String _tmpUploadUrl;
          if (_stmt.isNull(_columnIndexOfUploadUrl)) {
            _tmpUploadUrl = null;
          } else {
            _tmpUploadUrl = _stmt.getText(_columnIndexOfUploadUrl);
          }
          final String _tmpObjectKey;
          if (_stmt.isNull(_columnIndexOfObjectKey)) {
            _tmpObjectKey = null;
          } else {
            _tmpObjectKey = _stmt.getText(_columnIndexOfObjectKey);
          }
          final String _tmpSessionId;
          if (_stmt.isNull(_columnIndexOfSessionId)) {
            _tmpSessionId = null;
          } else {
            _tmpSessionId = _stmt.getText(_columnIndexOfSessionId);
          }
          final String _tmpTitle;
          if (_stmt.isNull(_columnIndexOfTitle)) {
            _tmpTitle = null;
          } else {
            _tmpTitle = _stmt.getText(_columnIndexOfTitle);
          }
          final long _tmpCreatedAt;
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt);
          final String _tmpAudioFilePath;
          if (_stmt.isNull(_columnIndexOfAudioFilePath)) {
            _tmpAudioFilePath = null;
          } else {
            _tmpAudioFilePath = _stmt.getText(_columnIndexOfAudioFilePath);
          }
          final String _tmpTranscriptFilePath;
          if (_stmt.isNull(_columnIndexOfTranscriptFilePath)) {
            _tmpTranscriptFilePath = null;
          } else {
            _tmpTranscriptFilePath = _stmt.getText(_columnIndexOfTranscriptFilePath);
          }
          final Long _tmpLastFlushAt;
          if (_stmt.isNull(_columnIndexOfLastFlushAt)) {
            _tmpLastFlushAt = null;
          } else {
            _tmpLastFlushAt = _stmt.getLong(_columnIndexOfLastFlushAt);
          }
          final String _tmpFailureReason;
          if (_stmt.isNull(_columnIndexOfFailureReason)) {
            _tmpFailureReason = null;
          } else {
            _tmpFailureReason = _stmt.getText(_columnIndexOfFailureReason);
          }
          final Long _tmpLastErrorAt;
          if (_stmt.isNull(_columnIndexOfLastErrorAt)) {
            _tmpLastErrorAt = null;
          } else {
            _tmpLastErrorAt = _stmt.getLong(_columnIndexOfLastErrorAt);
          }
          final String _tmpRecordingSourceErrorCode;
          if (_stmt.isNull(_columnIndexOfRecordingSourceErrorCode)) {
            _tmpRecordingSourceErrorCode = null;
          } else {
            _tmpRecordingSourceErrorCode = _stmt.getText(_columnIndexOfRecordingSourceErrorCode);
          }
          final Long _tmpMeasuredDurationMs;
          if (_stmt.isNull(_columnIndexOfMeasuredDurationMs)) {
            _tmpMeasuredDurationMs = null;
          } else {
            _tmpMeasuredDurationMs = _stmt.getLong(_columnIndexOfMeasuredDurationMs);
          }
          final boolean _tmpAutomaticTranscriptionApproved;
          final int _tmp_2;
          _tmp_2 = (int) (_stmt.getLong(_columnIndexOfAutomaticTranscriptionApproved));
          _tmpAutomaticTranscriptionApproved = _tmp_2 != 0;
          _result = new CardFileInfoEntity(_tmpId,_tmpStatus,_tmpCloudPipelineReleased,_tmpCloudReleaseRequested,_tmpSourceDeviceType,_tmpOwnerFingerprint,_tmpImportProcessing,_tmpFileName,_tmpDeviceFileKey,_tmpDeviceMac,_tmpDeviceDir,_tmpRecordingId,_tmpDuration,_tmpCardId,_tmpUploadUrl,_tmpObjectKey,_tmpSessionId,_tmpTitle,_tmpCreatedAt,_tmpAudioFilePath,_tmpTranscriptFilePath,_tmpLastFlushAt,_tmpFailureReason,_tmpLastErrorAt,_tmpRecordingSourceErrorCode,_tmpMeasuredDurationMs,_tmpAutomaticTranscriptionApproved);
        } else {
          _result = null;
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  // Blocking lookup of only the id for a deviceFileKey. It returns null both when no row matches
  // and when the key is null.
  @Override
  public Long queryIdByDeviceFileKeyForAuthorization(final String key) {
    // Selecting only id means one column is read per call instead of all 27.
    final String _sql = "SELECT id FROM card WHERE deviceFileKey = ? LIMIT 1";
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (key == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, key);
        }
        final Long _result;
        if (_stmt.step()) {
          // Column 0 is the id. The isNull check maps a NULL id to null and the outer else maps a
          // missing row to null, so the caller sees one null for both cases.
          if (_stmt.isNull(0)) {
            _result = null;
          } else {
            _result = _stmt.getLong(0);
          }
        } else {
          _result = null;
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  // Suspending lookup of a row for cardId that already has a non-empty objectKey, completing with
  // the entity or null. Rows whose objectKey is NULL or empty are skipped, so a card with only
  // such rows yields null.
  @Override
  public Object queryUploadedByCardId(final String cardId,
      final Continuation<? super CardFileInfoEntity> $completion) {
    final String _sql = "SELECT * FROM card WHERE cardId = ? AND objectKey IS NOT NULL AND objectKey != '' LIMIT 1";
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (cardId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, cardId);
        }
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfStatus = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "status");
        final int _columnIndexOfCloudPipelineReleased = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "cloudPipelineReleased");
        final int _columnIndexOfCloudReleaseRequested = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "cloudReleaseRequested");
        final int _columnIndexOfSourceDeviceType = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "sourceDeviceType");
        final int _columnIndexOfOwnerFingerprint = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "ownerFingerprint");
        final int _columnIndexOfImportProcessing = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "importProcessing");
        final int _columnIndexOfFileName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "fileName");
        final int _columnIndexOfDeviceFileKey = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "deviceFileKey");
        final int _columnIndexOfDeviceMac = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "deviceMac");
        final int _columnIndexOfDeviceDir = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "deviceDir");
        final int _columnIndexOfRecordingId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "recordingId");
        final int _columnIndexOfDuration = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "duration");
        final int _columnIndexOfCardId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "cardId");
        final int _columnIndexOfUploadUrl = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "uploadUrl");
        final int _columnIndexOfObjectKey = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "objectKey");
        final int _columnIndexOfSessionId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "sessionId");
        final int _columnIndexOfTitle = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "title");
        final int _columnIndexOfCreatedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "createdAt");
        final int _columnIndexOfAudioFilePath = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "audioFilePath");
        final int _columnIndexOfTranscriptFilePath = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "transcriptFilePath");
        final int _columnIndexOfLastFlushAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "lastFlushAt");
        final int _columnIndexOfFailureReason = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "failureReason");
        final int _columnIndexOfLastErrorAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "lastErrorAt");
        final int _columnIndexOfRecordingSourceErrorCode = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "recordingSourceErrorCode");
        final int _columnIndexOfMeasuredDurationMs = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "measuredDurationMs");
        final int _columnIndexOfAutomaticTranscriptionApproved = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "automaticTranscriptionApproved");
        final CardFileInfoEntity _result;
        // When several rows of the card have an objectKey, which one LIMIT 1 returns is not fixed
        // by the query.
        if (_stmt.step()) {
          final long _tmpId;
          _tmpId = _stmt.getLong(_columnIndexOfId);
          final int _tmpStatus;
          _tmpStatus = (int) (_stmt.getLong(_columnIndexOfStatus));
          final boolean _tmpCloudPipelineReleased;
          final int _tmp;
          _tmp = (int) (_stmt.getLong(_columnIndexOfCloudPipelineReleased));
          _tmpCloudPipelineReleased = _tmp != 0;
          final boolean _tmpCloudReleaseRequested;
          final int _tmp_1;
          _tmp_1 = (int) (_stmt.getLong(_columnIndexOfCloudReleaseRequested));
          _tmpCloudReleaseRequested = _tmp_1 != 0;
          final Integer _tmpSourceDeviceType;
          if (_stmt.isNull(_columnIndexOfSourceDeviceType)) {
            _tmpSourceDeviceType = null;
          } else {
            _tmpSourceDeviceType = (int) (_stmt.getLong(_columnIndexOfSourceDeviceType));
          }
          final String _tmpOwnerFingerprint;
          if (_stmt.isNull(_columnIndexOfOwnerFingerprint)) {
            _tmpOwnerFingerprint = null;
          } else {
            _tmpOwnerFingerprint = _stmt.getText(_columnIndexOfOwnerFingerprint);
          }
          final String _tmpImportProcessing;
          if (_stmt.isNull(_columnIndexOfImportProcessing)) {
            _tmpImportProcessing = null;
          } else {
            _tmpImportProcessing = _stmt.getText(_columnIndexOfImportProcessing);
          }
          final String _tmpFileName;
          if (_stmt.isNull(_columnIndexOfFileName)) {
            _tmpFileName = null;
          } else {
            _tmpFileName = _stmt.getText(_columnIndexOfFileName);
          }
          final String _tmpDeviceFileKey;
          if (_stmt.isNull(_columnIndexOfDeviceFileKey)) {
            _tmpDeviceFileKey = null;
          } else {
            _tmpDeviceFileKey = _stmt.getText(_columnIndexOfDeviceFileKey);
          }
          final String _tmpDeviceMac;
          if (_stmt.isNull(_columnIndexOfDeviceMac)) {
            _tmpDeviceMac = null;
          } else {
            _tmpDeviceMac = _stmt.getText(_columnIndexOfDeviceMac);
          }
          final String _tmpDeviceDir;
          if (_stmt.isNull(_columnIndexOfDeviceDir)) {
            _tmpDeviceDir = null;
          } else {
            _tmpDeviceDir = _stmt.getText(_columnIndexOfDeviceDir);
          }
          final String _tmpRecordingId;
          if (_stmt.isNull(_columnIndexOfRecordingId)) {
            _tmpRecordingId = null;
          } else {
            _tmpRecordingId = _stmt.getText(_columnIndexOfRecordingId);
          }
          final int _tmpDuration;
          _tmpDuration = (int) (_stmt.getLong(_columnIndexOfDuration));
          final String _tmpCardId;
          if (_stmt.isNull(_columnIndexOfCardId)) {
            _tmpCardId = null;
          } else {
            _tmpCardId = _stmt.getText(_columnIndexOfCardId);
          }
          final String _tmpUploadUrl;
          if (_stmt.isNull(_columnIndexOfUploadUrl)) {
            _tmpUploadUrl = null;
          } else {
            _tmpUploadUrl = _stmt.getText(_columnIndexOfUploadUrl);
          }
          final String _tmpObjectKey;
          if (_stmt.isNull(_columnIndexOfObjectKey)) {
            _tmpObjectKey = null;
          } else {
            _tmpObjectKey = _stmt.getText(_columnIndexOfObjectKey);
          }
          final String _tmpSessionId;
          if (_stmt.isNull(_columnIndexOfSessionId)) {
            _tmpSessionId = null;
          } else {
            _tmpSessionId = _stmt.getText(_columnIndexOfSessionId);
          }
          final String _tmpTitle;
          if (_stmt.isNull(_columnIndexOfTitle)) {
            _tmpTitle = null;
          } else {
            _tmpTitle = _stmt.getText(_columnIndexOfTitle);
          }
          final long _tmpCreatedAt;
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt);
          final String _tmpAudioFilePath;
          if (_stmt.isNull(_columnIndexOfAudioFilePath)) {
            _tmpAudioFilePath = null;
          } else {
            _tmpAudioFilePath = _stmt.getText(_columnIndexOfAudioFilePath);
          }
          final String _tmpTranscriptFilePath;
          if (_stmt.isNull(_columnIndexOfTranscriptFilePath)) {
            _tmpTranscriptFilePath = null;
          } else {
            _tmpTranscriptFilePath = _stmt.getText(_columnIndexOfTranscriptFilePath);
          }
          final Long _tmpLastFlushAt;
          if (_stmt.isNull(_columnIndexOfLastFlushAt)) {
            _tmpLastFlushAt = null;
          } else {
            _tmpLastFlushAt = _stmt.getLong(_columnIndexOfLastFlushAt);
          }
          final String _tmpFailureReason;
          if (_stmt.isNull(_columnIndexOfFailureReason)) {
            _tmpFailureReason = null;
          } else {
            _tmpFailureReason = _stmt.getText(_columnIndexOfFailureReason);
          }
          final Long _tmpLastErrorAt;
          if (_stmt.isNull(_columnIndexOfLastErrorAt)) {
            _tmpLastErrorAt = null;
          } else {
            _tmpLastErrorAt = _stmt.getLong(_columnIndexOfLastErrorAt);
          }
          final String _tmpRecordingSourceErrorCode;
          if (_stmt.isNull(_columnIndexOfRecordingSourceErrorCode)) {
            _tmpRecordingSourceErrorCode = null;
          } else {
            _tmpRecordingSourceErrorCode = _stmt.getText(_columnIndexOfRecordingSourceErrorCode);
          }
          final Long _tmpMeasuredDurationMs;
          if (_stmt.isNull(_columnIndexOfMeasuredDurationMs)) {
            _tmpMeasuredDurationMs = null;
          } else {
            _tmpMeasuredDurationMs = _stmt.getLong(_columnIndexOfMeasuredDurationMs);
          }
          final boolean _tmpAutomaticTranscriptionApproved;
          final int _tmp_2;
          _tmp_2 = (int) (_stmt.getLong(_columnIndexOfAutomaticTranscriptionApproved));
          _tmpAutomaticTranscriptionApproved = _tmp_2 != 0;
          _result = new CardFileInfoEntity(_tmpId,_tmpStatus,_tmpCloudPipelineReleased,_tmpCloudReleaseRequested,_tmpSourceDeviceType,_tmpOwnerFingerprint,_tmpImportProcessing,_tmpFileName,_tmpDeviceFileKey,_tmpDeviceMac,_tmpDeviceDir,_tmpRecordingId,_tmpDuration,_tmpCardId,_tmpUploadUrl,_tmpObjectKey,_tmpSessionId,_tmpTitle,_tmpCreatedAt,_tmpAudioFilePath,_tmpTranscriptFilePath,_tmpLastFlushAt,_tmpFailureReason,_tmpLastErrorAt,_tmpRecordingSourceErrorCode,_tmpMeasuredDurationMs,_tmpAutomaticTranscriptionApproved);
        } else {
          _result = null;
        }
        return _result;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Suspending fetch of every row for one cardId with no owner filter, unlike
  // queryDeviceSourcesForCards; a null cardId returns an empty list.
  @Override
  public Object querySourceEvidenceForCard(final String cardId,
      final Continuation<? super List<CardFileInfoEntity>> $completion) {
    // There is no LIMIT and no objectKey condition, so rows without an objectKey come back too,
    // including ones that queryUploadedByCardId would skip.
    final String _sql = "SELECT * FROM card WHERE cardId = ?";
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (cardId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, cardId);
        }
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfStatus = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "status");
        final int _columnIndexOfCloudPipelineReleased = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "cloudPipelineReleased");
        final int _columnIndexOfCloudReleaseRequested = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "cloudReleaseRequested");
        final int _columnIndexOfSourceDeviceType = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "sourceDeviceType");
        final int _columnIndexOfOwnerFingerprint = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "ownerFingerprint");
        final int _columnIndexOfImportProcessing = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "importProcessing");
        final int _columnIndexOfFileName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "fileName");
        final int _columnIndexOfDeviceFileKey = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "deviceFileKey");
        final int _columnIndexOfDeviceMac = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "deviceMac");
        final int _columnIndexOfDeviceDir = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "deviceDir");
        final int _columnIndexOfRecordingId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "recordingId");
        final int _columnIndexOfDuration = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "duration");
        final int _columnIndexOfCardId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "cardId");
        final int _columnIndexOfUploadUrl = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "uploadUrl");
        final int _columnIndexOfObjectKey = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "objectKey");
        final int _columnIndexOfSessionId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "sessionId");
        final int _columnIndexOfTitle = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "title");
        final int _columnIndexOfCreatedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "createdAt");
        final int _columnIndexOfAudioFilePath = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "audioFilePath");
        final int _columnIndexOfTranscriptFilePath = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "transcriptFilePath");
        final int _columnIndexOfLastFlushAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "lastFlushAt");
        final int _columnIndexOfFailureReason = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "failureReason");
        final int _columnIndexOfLastErrorAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "lastErrorAt");
        final int _columnIndexOfRecordingSourceErrorCode = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "recordingSourceErrorCode");
        final int _columnIndexOfMeasuredDurationMs = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "measuredDurationMs");
        final int _columnIndexOfAutomaticTranscriptionApproved = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "automaticTranscriptionApproved");
        final List<CardFileInfoEntity> _result = new ArrayList<CardFileInfoEntity>();
        while (_stmt.step()) {
          final CardFileInfoEntity _item;
          final long _tmpId;
          _tmpId = _stmt.getLong(_columnIndexOfId);
          final int _tmpStatus;
          _tmpStatus = (int) (_stmt.getLong(_columnIndexOfStatus));
          final boolean _tmpCloudPipelineReleased;
          final int _tmp;
          _tmp = (int) (_stmt.getLong(_columnIndexOfCloudPipelineReleased));
          _tmpCloudPipelineReleased = _tmp != 0;
          final boolean _tmpCloudReleaseRequested;
          final int _tmp_1;
          _tmp_1 = (int) (_stmt.getLong(_columnIndexOfCloudReleaseRequested));
          _tmpCloudReleaseRequested = _tmp_1 != 0;
          final Integer _tmpSourceDeviceType;
          if (_stmt.isNull(_columnIndexOfSourceDeviceType)) {
            _tmpSourceDeviceType = null;
          } else {
            _tmpSourceDeviceType = (int) (_stmt.getLong(_columnIndexOfSourceDeviceType));
          }
          final String _tmpOwnerFingerprint;
          if (_stmt.isNull(_columnIndexOfOwnerFingerprint)) {
            _tmpOwnerFingerprint = null;
          } else {
            _tmpOwnerFingerprint = _stmt.getText(_columnIndexOfOwnerFingerprint);
          }
          final String _tmpImportProcessing;
          if (_stmt.isNull(_columnIndexOfImportProcessing)) {
            _tmpImportProcessing = null;
          } else {
            _tmpImportProcessing = _stmt.getText(_columnIndexOfImportProcessing);
          }
          final String _tmpFileName;
          if (_stmt.isNull(_columnIndexOfFileName)) {
            _tmpFileName = null;
          } else {
            _tmpFileName = _stmt.getText(_columnIndexOfFileName);
          }
          final String _tmpDeviceFileKey;
          if (_stmt.isNull(_columnIndexOfDeviceFileKey)) {
            _tmpDeviceFileKey = null;
          } else {
            _tmpDeviceFileKey = _stmt.getText(_columnIndexOfDeviceFileKey);
          }
          final String _tmpDeviceMac;
          if (_stmt.isNull(_columnIndexOfDeviceMac)) {
            _tmpDeviceMac = null;
          } else {
            _tmpDeviceMac = _stmt.getText(_columnIndexOfDeviceMac);
          }
          final String _tmpDeviceDir;
          if (_stmt.isNull(_columnIndexOfDeviceDir)) {
            _tmpDeviceDir = null;
          } else {
            _tmpDeviceDir = _stmt.getText(_columnIndexOfDeviceDir);
          }
          final String _tmpRecordingId;
          if (_stmt.isNull(_columnIndexOfRecordingId)) {
            _tmpRecordingId = null;
          } else {
            _tmpRecordingId = _stmt.getText(_columnIndexOfRecordingId);
          }
          final int _tmpDuration;
          _tmpDuration = (int) (_stmt.getLong(_columnIndexOfDuration));
          final String _tmpCardId;
          if (_stmt.isNull(_columnIndexOfCardId)) {
            _tmpCardId = null;
          } else {
            _tmpCardId = _stmt.getText(_columnIndexOfCardId);
          }
          final String _tmpUploadUrl;
          if (_stmt.isNull(_columnIndexOfUploadUrl)) {
            _tmpUploadUrl = null;
          } else {
            _tmpUploadUrl = _stmt.getText(_columnIndexOfUploadUrl);
          }
          final String _tmpObjectKey;
          if (_stmt.isNull(_columnIndexOfObjectKey)) {
            _tmpObjectKey = null;
          } else {
            _tmpObjectKey = _stmt.getText(_columnIndexOfObjectKey);
          }
          final String _tmpSessionId;
          if (_stmt.isNull(_columnIndexOfSessionId)) {
            _tmpSessionId = null;
          } else {
            _tmpSessionId = _stmt.getText(_columnIndexOfSessionId);
          }
          final String _tmpTitle;
          if (_stmt.isNull(_columnIndexOfTitle)) {
            _tmpTitle = null;
          } else {
            _tmpTitle = _stmt.getText(_columnIndexOfTitle);
          }
          final long _tmpCreatedAt;
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt);
          final String _tmpAudioFilePath;
          if (_stmt.isNull(_columnIndexOfAudioFilePath)) {
            _tmpAudioFilePath = null;
          } else {
            _tmpAudioFilePath = _stmt.getText(_columnIndexOfAudioFilePath);
          }
          final String _tmpTranscriptFilePath;
          if (_stmt.isNull(_columnIndexOfTranscriptFilePath)) {
            _tmpTranscriptFilePath = null;
          } else {
            _tmpTranscriptFilePath = _stmt.getText(_columnIndexOfTranscriptFilePath);
          }
          final Long _tmpLastFlushAt;
          if (_stmt.isNull(_columnIndexOfLastFlushAt)) {
            _tmpLastFlushAt = null;
          } else {
            _tmpLastFlushAt = _stmt.getLong(_columnIndexOfLastFlushAt);
          }
          final String _tmpFailureReason;
          if (_stmt.isNull(_columnIndexOfFailureReason)) {
            _tmpFailureReason = null;
          } else {
            _tmpFailureReason = _stmt.getText(_columnIndexOfFailureReason);
          }
          final Long _tmpLastErrorAt;
          if (_stmt.isNull(_columnIndexOfLastErrorAt)) {
            _tmpLastErrorAt = null;
          } else {
            _tmpLastErrorAt = _stmt.getLong(_columnIndexOfLastErrorAt);
          }
          final String _tmpRecordingSourceErrorCode;
          if (_stmt.isNull(_columnIndexOfRecordingSourceErrorCode)) {
            _tmpRecordingSourceErrorCode = null;
          } else {
            _tmpRecordingSourceErrorCode = _stmt.getText(_columnIndexOfRecordingSourceErrorCode);
          }
          final Long _tmpMeasuredDurationMs;
          if (_stmt.isNull(_columnIndexOfMeasuredDurationMs)) {
            _tmpMeasuredDurationMs = null;
          } else {
            _tmpMeasuredDurationMs = _stmt.getLong(_columnIndexOfMeasuredDurationMs);
          }
          final boolean _tmpAutomaticTranscriptionApproved;
          final int _tmp_2;
          _tmp_2 = (int) (_stmt.getLong(_columnIndexOfAutomaticTranscriptionApproved));
          _tmpAutomaticTranscriptionApproved = _tmp_2 != 0;
          _item = new CardFileInfoEntity(_tmpId,_tmpStatus,_tmpCloudPipelineReleased,_tmpCloudReleaseRequested,_tmpSourceDeviceType,_tmpOwnerFingerprint,_tmpImportProcessing,_tmpFileName,_tmpDeviceFileKey,_tmpDeviceMac,_tmpDeviceDir,_tmpRecordingId,_tmpDuration,_tmpCardId,_tmpUploadUrl,_tmpObjectKey,_tmpSessionId,_tmpTitle,_tmpCreatedAt,_tmpAudioFilePath,_tmpTranscriptFilePath,_tmpLastFlushAt,_tmpFailureReason,_tmpLastErrorAt,_tmpRecordingSourceErrorCode,_tmpMeasuredDurationMs,_tmpAutomaticTranscriptionApproved);
          _result.add(_item);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Suspending fetch of rows that match a recording id in any of three ways: the recordingId
  // column, a fileName equal to it, or a fileName equal to it plus '.mp3'. For example, 'rec42'
  // matches recordingId 'rec42', fileName 'rec42' and fileName 'rec42.mp3', but not 'rec42.wav'.
  @Override
  public Object queryByRecordingId(final String recordingId,
      final Continuation<? super List<CardFileInfoEntity>> $completion) {
    // The three conditions are joined with OR, so a row matching more than one of them appears
    // once, not once per condition.
    final String _sql = "\n" + 
            "        SELECT * FROM card\n" + 
            "        WHERE recordingId = ?\n" + 
            "           OR fileName = ?\n" + 
            "           OR fileName = ? || '.mp3'\n" + 
            "        ";
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        // The same argument is bound three times because the SQL uses three separate positional
        // placeholders. A null recordingId binds NULL in all three, and NULL || '.mp3' is NULL, so
        // nothing matches.
        if (recordingId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, recordingId);
        }
        _argIndex = 2;
        if (recordingId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, recordingId);
        }
        _argIndex = 3;
        if (recordingId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, recordingId);
        }
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfStatus = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "status");
        final int _columnIndexOfCloudPipelineReleased = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "cloudPipelineReleased");
        final int _columnIndexOfCloudReleaseRequested = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "cloudReleaseRequested");
        final int _columnIndexOfSourceDeviceType = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "sourceDeviceType");
        final int _columnIndexOfOwnerFingerprint = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "ownerFingerprint");
        final int _columnIndexOfImportProcessing = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "importProcessing");
        final int _columnIndexOfFileName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "fileName");
        final int _columnIndexOfDeviceFileKey = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "deviceFileKey");
        final int _columnIndexOfDeviceMac = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "deviceMac");
        final int _columnIndexOfDeviceDir = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "deviceDir");
        final int _columnIndexOfRecordingId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "recordingId");
        final int _columnIndexOfDuration = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "duration");
        final int _columnIndexOfCardId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "cardId");
        final int _columnIndexOfUploadUrl = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "uploadUrl");
        final int _columnIndexOfObjectKey = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "objectKey");
        final int _columnIndexOfSessionId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "sessionId");
        final int _columnIndexOfTitle = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "title");
        final int _columnIndexOfCreatedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "createdAt");
        final int _columnIndexOfAudioFilePath = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "audioFilePath");
        final int _columnIndexOfTranscriptFilePath = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "transcriptFilePath");
        final int _columnIndexOfLastFlushAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "lastFlushAt");
        final int _columnIndexOfFailureReason = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "failureReason");
        final int _columnIndexOfLastErrorAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "lastErrorAt");
        final int _columnIndexOfRecordingSourceErrorCode = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "recordingSourceErrorCode");
        final int _columnIndexOfMeasuredDurationMs = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "measuredDurationMs");
        final int _columnIndexOfAutomaticTranscriptionApproved = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "automaticTranscriptionApproved");
        // With no ORDER BY, the list order is whatever SQLite returns.
        final List<CardFileInfoEntity> _result = new ArrayList<CardFileInfoEntity>();
        while (_stmt.step()) {
          final CardFileInfoEntity _item;
          final long _tmpId;
          _tmpId = _stmt.getLong(_columnIndexOfId);
          final int _tmpStatus;
          _tmpStatus = (int) (_stmt.getLong(_columnIndexOfStatus));
          final boolean _tmpCloudPipelineReleased;
          final int _tmp;
          _tmp = (int) (_stmt.getLong(_columnIndexOfCloudPipelineReleased));
          _tmpCloudPipelineReleased = _tmp != 0;
          final boolean _tmpCloudReleaseRequested;
          final int _tmp_1;
          _tmp_1 = (int) (_stmt.getLong(_columnIndexOfCloudReleaseRequested));
          _tmpCloudReleaseRequested = _tmp_1 != 0;
          final Integer _tmpSourceDeviceType;
          if (_stmt.isNull(_columnIndexOfSourceDeviceType)) {
            _tmpSourceDeviceType = null;
          } else {
            _tmpSourceDeviceType = (int) (_stmt.getLong(_columnIndexOfSourceDeviceType));
          }
          final String _tmpOwnerFingerprint;
          if (_stmt.isNull(_columnIndexOfOwnerFingerprint)) {
            _tmpOwnerFingerprint = null;
          } else {
            _tmpOwnerFingerprint = _stmt.getText(_columnIndexOfOwnerFingerprint);
          }
          final String _tmpImportProcessing;
          if (_stmt.isNull(_columnIndexOfImportProcessing)) {
            _tmpImportProcessing = null;
          } else {
            _tmpImportProcessing = _stmt.getText(_columnIndexOfImportProcessing);
          }
          final String _tmpFileName;
          if (_stmt.isNull(_columnIndexOfFileName)) {
            _tmpFileName = null;
          } else {
            _tmpFileName = _stmt.getText(_columnIndexOfFileName);
          }
          final String _tmpDeviceFileKey;
          if (_stmt.isNull(_columnIndexOfDeviceFileKey)) {
            _tmpDeviceFileKey = null;
          } else {
            _tmpDeviceFileKey = _stmt.getText(_columnIndexOfDeviceFileKey);
          }
          final String _tmpDeviceMac;
          if (_stmt.isNull(_columnIndexOfDeviceMac)) {
            _tmpDeviceMac = null;
          } else {
            _tmpDeviceMac = _stmt.getText(_columnIndexOfDeviceMac);
          }
          final String _tmpDeviceDir;
          if (_stmt.isNull(_columnIndexOfDeviceDir)) {
            _tmpDeviceDir = null;
          } else {
            _tmpDeviceDir = _stmt.getText(_columnIndexOfDeviceDir);
          }
          final String _tmpRecordingId;
          if (_stmt.isNull(_columnIndexOfRecordingId)) {
            _tmpRecordingId = null;
          } else {
            _tmpRecordingId = _stmt.getText(_columnIndexOfRecordingId);
          }
          final int _tmpDuration;
          _tmpDuration = (int) (_stmt.getLong(_columnIndexOfDuration));
          final String _tmpCardId;
          if (_stmt.isNull(_columnIndexOfCardId)) {
            _tmpCardId = null;
          } else {
            _tmpCardId = _stmt.getText(_columnIndexOfCardId);
          }
          final String _tmpUploadUrl;
          if (_stmt.isNull(_columnIndexOfUploadUrl)) {
            _tmpUploadUrl = null;
          } else {
            _tmpUploadUrl = _stmt.getText(_columnIndexOfUploadUrl);
          }
          final String _tmpObjectKey;
          if (_stmt.isNull(_columnIndexOfObjectKey)) {
            _tmpObjectKey = null;
          } else {
            _tmpObjectKey = _stmt.getText(_columnIndexOfObjectKey);
          }
          final String _tmpSessionId;
          if (_stmt.isNull(_columnIndexOfSessionId)) {
            _tmpSessionId = null;
          } else {
            _tmpSessionId = _stmt.getText(_columnIndexOfSessionId);
          }
          final String _tmpTitle;
          if (_stmt.isNull(_columnIndexOfTitle)) {
            _tmpTitle = null;
          } else {
            _tmpTitle = _stmt.getText(_columnIndexOfTitle);
          }
          final long _tmpCreatedAt;
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt);
          final String _tmpAudioFilePath;
          if (_stmt.isNull(_columnIndexOfAudioFilePath)) {
            _tmpAudioFilePath = null;
          } else {
            _tmpAudioFilePath = _stmt.getText(_columnIndexOfAudioFilePath);
          }
          final String _tmpTranscriptFilePath;
          if (_stmt.isNull(_columnIndexOfTranscriptFilePath)) {
            _tmpTranscriptFilePath = null;
          } else {
            _tmpTranscriptFilePath = _stmt.getText(_columnIndexOfTranscriptFilePath);
          }
          final Long _tmpLastFlushAt;
          if (_stmt.isNull(_columnIndexOfLastFlushAt)) {
            _tmpLastFlushAt = null;
          } else {
            _tmpLastFlushAt = _stmt.getLong(_columnIndexOfLastFlushAt);
          }
          final String _tmpFailureReason;
          if (_stmt.isNull(_columnIndexOfFailureReason)) {
            _tmpFailureReason = null;
          } else {
            _tmpFailureReason = _stmt.getText(_columnIndexOfFailureReason);
          }
          final Long _tmpLastErrorAt;
          if (_stmt.isNull(_columnIndexOfLastErrorAt)) {
            _tmpLastErrorAt = null;
          } else {
            _tmpLastErrorAt = _stmt.getLong(_columnIndexOfLastErrorAt);
          }
          final String _tmpRecordingSourceErrorCode;
          if (_stmt.isNull(_columnIndexOfRecordingSourceErrorCode)) {
            _tmpRecordingSourceErrorCode = null;
          } else {
            _tmpRecordingSourceErrorCode = _stmt.getText(_columnIndexOfRecordingSourceErrorCode);
          }
          final Long _tmpMeasuredDurationMs;
          if (_stmt.isNull(_columnIndexOfMeasuredDurationMs)) {
            _tmpMeasuredDurationMs = null;
          } else {
            _tmpMeasuredDurationMs = _stmt.getLong(_columnIndexOfMeasuredDurationMs);
          }
          final boolean _tmpAutomaticTranscriptionApproved;
          final int _tmp_2;
          _tmp_2 = (int) (_stmt.getLong(_columnIndexOfAutomaticTranscriptionApproved));
          _tmpAutomaticTranscriptionApproved = _tmp_2 != 0;
          _item = new CardFileInfoEntity(_tmpId,_tmpStatus,_tmpCloudPipelineReleased,_tmpCloudReleaseRequested,_tmpSourceDeviceType,_tmpOwnerFingerprint,_tmpImportProcessing,_tmpFileName,_tmpDeviceFileKey,_tmpDeviceMac,_tmpDeviceDir,_tmpRecordingId,_tmpDuration,_tmpCardId,_tmpUploadUrl,_tmpObjectKey,_tmpSessionId,_tmpTitle,_tmpCreatedAt,_tmpAudioFilePath,_tmpTranscriptFilePath,_tmpLastFlushAt,_tmpFailureReason,_tmpLastErrorAt,_tmpRecordingSourceErrorCode,_tmpMeasuredDurationMs,_tmpAutomaticTranscriptionApproved);
          _result.add(_item);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Suspending lookup of one row by exact fileName. Unlike queryByRecordingId it adds no '.mp3'
  // variant, and a null name matches nothing.
  @Override
  public Object queryByFileName(final String fileName,
      final Continuation<? super CardFileInfoEntity> $completion) {
    // The comparison is exact, so the stored fileName must equal the argument including any
    // extension.
    final String _sql = "SELECT * FROM card WHERE fileName = ? LIMIT 1";
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (fileName == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, fileName);
        }
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfStatus = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "status");
        final int _columnIndexOfCloudPipelineReleased = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "cloudPipelineReleased");
        final int _columnIndexOfCloudReleaseRequested = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "cloudReleaseRequested");
        final int _columnIndexOfSourceDeviceType = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "sourceDeviceType");
        final int _columnIndexOfOwnerFingerprint = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "ownerFingerprint");
        final int _columnIndexOfImportProcessing = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "importProcessing");
        final int _columnIndexOfFileName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "fileName");
        final int _columnIndexOfDeviceFileKey = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "deviceFileKey");
        final int _columnIndexOfDeviceMac = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "deviceMac");
        final int _columnIndexOfDeviceDir = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "deviceDir");
        final int _columnIndexOfRecordingId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "recordingId");
        final int _columnIndexOfDuration = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "duration");
        final int _columnIndexOfCardId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "cardId");
        final int _columnIndexOfUploadUrl = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "uploadUrl");
        final int _columnIndexOfObjectKey = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "objectKey");
        final int _columnIndexOfSessionId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "sessionId");
        final int _columnIndexOfTitle = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "title");
        final int _columnIndexOfCreatedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "createdAt");
        final int _columnIndexOfAudioFilePath = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "audioFilePath");
        final int _columnIndexOfTranscriptFilePath = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "transcriptFilePath");
        final int _columnIndexOfLastFlushAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "lastFlushAt");
        final int _columnIndexOfFailureReason = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "failureReason");
        final int _columnIndexOfLastErrorAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "lastErrorAt");
        final int _columnIndexOfRecordingSourceErrorCode = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "recordingSourceErrorCode");
        final int _columnIndexOfMeasuredDurationMs = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "measuredDurationMs");
        final int _columnIndexOfAutomaticTranscriptionApproved = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "automaticTranscriptionApproved");
        final CardFileInfoEntity _result;
        // If several rows share the file name, queryAllByFileName returns them all, while this
        // call returns only one of them, and the query does not fix which.
        if (_stmt.step()) {
          final long _tmpId;
          _tmpId = _stmt.getLong(_columnIndexOfId);
          final int _tmpStatus;
          _tmpStatus = (int) (_stmt.getLong(_columnIndexOfStatus));
          final boolean _tmpCloudPipelineReleased;
          final int _tmp;
          _tmp = (int) (_stmt.getLong(_columnIndexOfCloudPipelineReleased));
          _tmpCloudPipelineReleased = _tmp != 0;
          final boolean _tmpCloudReleaseRequested;
          final int _tmp_1;
          _tmp_1 = (int) (_stmt.getLong(_columnIndexOfCloudReleaseRequested));
          _tmpCloudReleaseRequested = _tmp_1 != 0;
          final Integer _tmpSourceDeviceType;
          if (_stmt.isNull(_columnIndexOfSourceDeviceType)) {
            _tmpSourceDeviceType = null;
          } else {
            _tmpSourceDeviceType = (int) (_stmt.getLong(_columnIndexOfSourceDeviceType));
          }
          final String _tmpOwnerFingerprint;
          if (_stmt.isNull(_columnIndexOfOwnerFingerprint)) {
            _tmpOwnerFingerprint = null;
          } else {
            _tmpOwnerFingerprint = _stmt.getText(_columnIndexOfOwnerFingerprint);
          }
          final String _tmpImportProcessing;
          if (_stmt.isNull(_columnIndexOfImportProcessing)) {
            _tmpImportProcessing = null;
          } else {
            _tmpImportProcessing = _stmt.getText(_columnIndexOfImportProcessing);
          }
          final String _tmpFileName;
          if (_stmt.isNull(_columnIndexOfFileName)) {
            _tmpFileName = null;
          } else {
            _tmpFileName = _stmt.getText(_columnIndexOfFileName);
          }
          final String _tmpDeviceFileKey;
          if (_stmt.isNull(_columnIndexOfDeviceFileKey)) {
            _tmpDeviceFileKey = null;
          } else {
            _tmpDeviceFileKey = _stmt.getText(_columnIndexOfDeviceFileKey);
          }
          final String _tmpDeviceMac;
          if (_stmt.isNull(_columnIndexOfDeviceMac)) {
            _tmpDeviceMac = null;
          } else {
            _tmpDeviceMac = _stmt.getText(_columnIndexOfDeviceMac);
          }
          final String _tmpDeviceDir;
          if (_stmt.isNull(_columnIndexOfDeviceDir)) {
            _tmpDeviceDir = null;
          } else {
            _tmpDeviceDir = _stmt.getText(_columnIndexOfDeviceDir);
          }
          final String _tmpRecordingId;
          if (_stmt.isNull(_columnIndexOfRecordingId)) {
            _tmpRecordingId = null;
          } else {
            _tmpRecordingId = _stmt.getText(_columnIndexOfRecordingId);
          }
          final int _tmpDuration;
          _tmpDuration = (int) (_stmt.getLong(_columnIndexOfDuration));
          final String _tmpCardId;
          if (_stmt.isNull(_columnIndexOfCardId)) {
            _tmpCardId = null;
          } else {
            _tmpCardId = _stmt.getText(_columnIndexOfCardId);
          }
          final String _tmpUploadUrl;
          if (_stmt.isNull(_columnIndexOfUploadUrl)) {
            _tmpUploadUrl = null;
          } else {
            _tmpUploadUrl = _stmt.getText(_columnIndexOfUploadUrl);
          }
          final String _tmpObjectKey;
          if (_stmt.isNull(_columnIndexOfObjectKey)) {
            _tmpObjectKey = null;
          } else {
            _tmpObjectKey = _stmt.getText(_columnIndexOfObjectKey);
          }
          final String _tmpSessionId;
          if (_stmt.isNull(_columnIndexOfSessionId)) {
            _tmpSessionId = null;
          } else {
            _tmpSessionId = _stmt.getText(_columnIndexOfSessionId);
          }
          final String _tmpTitle;
          if (_stmt.isNull(_columnIndexOfTitle)) {
            _tmpTitle = null;
          } else {
            _tmpTitle = _stmt.getText(_columnIndexOfTitle);
          }
          final long _tmpCreatedAt;
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt);
          final String _tmpAudioFilePath;
          if (_stmt.isNull(_columnIndexOfAudioFilePath)) {
            _tmpAudioFilePath = null;
          } else {
            _tmpAudioFilePath = _stmt.getText(_columnIndexOfAudioFilePath);
          }
          final String _tmpTranscriptFilePath;
          if (_stmt.isNull(_columnIndexOfTranscriptFilePath)) {
            _tmpTranscriptFilePath = null;
          } else {
            _tmpTranscriptFilePath = _stmt.getText(_columnIndexOfTranscriptFilePath);
          }
          final Long _tmpLastFlushAt;
          if (_stmt.isNull(_columnIndexOfLastFlushAt)) {
            _tmpLastFlushAt = null;
          } else {
            _tmpLastFlushAt = _stmt.getLong(_columnIndexOfLastFlushAt);
          }
          final String _tmpFailureReason;
          if (_stmt.isNull(_columnIndexOfFailureReason)) {
            _tmpFailureReason = null;
          } else {
            _tmpFailureReason = _stmt.getText(_columnIndexOfFailureReason);
          }
          final Long _tmpLastErrorAt;
          if (_stmt.isNull(_columnIndexOfLastErrorAt)) {
            _tmpLastErrorAt = null;
          } else {
            _tmpLastErrorAt = _stmt.getLong(_columnIndexOfLastErrorAt);
          }
          final String _tmpRecordingSourceErrorCode;
          if (_stmt.isNull(_columnIndexOfRecordingSourceErrorCode)) {
            _tmpRecordingSourceErrorCode = null;
          } else {
            _tmpRecordingSourceErrorCode = _stmt.getText(_columnIndexOfRecordingSourceErrorCode);
          }
          final Long _tmpMeasuredDurationMs;
          if (_stmt.isNull(_columnIndexOfMeasuredDurationMs)) {
            _tmpMeasuredDurationMs = null;
          } else {
            _tmpMeasuredDurationMs = _stmt.getLong(_columnIndexOfMeasuredDurationMs);
          }
          final boolean _tmpAutomaticTranscriptionApproved;
          final int _tmp_2;
          _tmp_2 = (int) (_stmt.getLong(_columnIndexOfAutomaticTranscriptionApproved));
          _tmpAutomaticTranscriptionApproved = _tmp_2 != 0;
          _result = new CardFileInfoEntity(_tmpId,_tmpStatus,_tmpCloudPipelineReleased,_tmpCloudReleaseRequested,_tmpSourceDeviceType,_tmpOwnerFingerprint,_tmpImportProcessing,_tmpFileName,_tmpDeviceFileKey,_tmpDeviceMac,_tmpDeviceDir,_tmpRecordingId,_tmpDuration,_tmpCardId,_tmpUploadUrl,_tmpObjectKey,_tmpSessionId,_tmpTitle,_tmpCreatedAt,_tmpAudioFilePath,_tmpTranscriptFilePath,_tmpLastFlushAt,_tmpFailureReason,_tmpLastErrorAt,_tmpRecordingSourceErrorCode,_tmpMeasuredDurationMs,_tmpAutomaticTranscriptionApproved);
        } else {
          _result = null;
        }
        return _result;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Suspending fetch of all rows with exactly this fileName, empty when there are none or when
  // fileName is null.
  @Override
  public Object queryAllByFileName(final String fileName,
      final Continuation<? super List<CardFileInfoEntity>> $completion) {
    final String _sql = "SELECT * FROM card WHERE fileName = ?";
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (fileName == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, fileName);
        }
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfStatus = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "status");
        final int _columnIndexOfCloudPipelineReleased = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "cloudPipelineReleased");
        final int _columnIndexOfCloudReleaseRequested = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "cloudReleaseRequested");
        final int _columnIndexOfSourceDeviceType = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "sourceDeviceType");
        final int _columnIndexOfOwnerFingerprint = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "ownerFingerprint");
        final int _columnIndexOfImportProcessing = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "importProcessing");
        final int _columnIndexOfFileName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "fileName");
        final int _columnIndexOfDeviceFileKey = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "deviceFileKey");
        final int _columnIndexOfDeviceMac = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "deviceMac");
        final int _columnIndexOfDeviceDir = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "deviceDir");
        final int _columnIndexOfRecordingId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "recordingId");
        final int _columnIndexOfDuration = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "duration");
        final int _columnIndexOfCardId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "cardId");
        final int _columnIndexOfUploadUrl = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "uploadUrl");
        final int _columnIndexOfObjectKey = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "objectKey");
        final int _columnIndexOfSessionId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "sessionId");
        final int _columnIndexOfTitle = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "title");
        final int _columnIndexOfCreatedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "createdAt");
        final int _columnIndexOfAudioFilePath = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "audioFilePath");
        final int _columnIndexOfTranscriptFilePath = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "transcriptFilePath");
        final int _columnIndexOfLastFlushAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "lastFlushAt");
        final int _columnIndexOfFailureReason = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "failureReason");
        final int _columnIndexOfLastErrorAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "lastErrorAt");
        final int _columnIndexOfRecordingSourceErrorCode = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "recordingSourceErrorCode");
        final int _columnIndexOfMeasuredDurationMs = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "measuredDurationMs");
        final int _columnIndexOfAutomaticTranscriptionApproved = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "automaticTranscriptionApproved");
        final List<CardFileInfoEntity> _result = new ArrayList<CardFileInfoEntity>();
        while (_stmt.step()) {
          final CardFileInfoEntity _item;
          final long _tmpId;
          _tmpId = _stmt.getLong(_columnIndexOfId);
          final int _tmpStatus;
          _tmpStatus = (int) (_stmt.getLong(_columnIndexOfStatus));
          final boolean _tmpCloudPipelineReleased;
          final int _tmp;
          _tmp = (int) (_stmt.getLong(_columnIndexOfCloudPipelineReleased));
          _tmpCloudPipelineReleased = _tmp != 0;
          final boolean _tmpCloudReleaseRequested;
          final int _tmp_1;
          _tmp_1 = (int) (_stmt.getLong(_columnIndexOfCloudReleaseRequested));
          _tmpCloudReleaseRequested = _tmp_1 != 0;
          final Integer _tmpSourceDeviceType;
          if (_stmt.isNull(_columnIndexOfSourceDeviceType)) {
            _tmpSourceDeviceType = null;
          } else {
            _tmpSourceDeviceType = (int) (_stmt.getLong(_columnIndexOfSourceDeviceType));
          }
          final String _tmpOwnerFingerprint;
          if (_stmt.isNull(_columnIndexOfOwnerFingerprint)) {
            _tmpOwnerFingerprint = null;
          } else {
            _tmpOwnerFingerprint = _stmt.getText(_columnIndexOfOwnerFingerprint);
          }
          final String _tmpImportProcessing;
          if (_stmt.isNull(_columnIndexOfImportProcessing)) {
            _tmpImportProcessing = null;
          } else {
            _tmpImportProcessing = _stmt.getText(_columnIndexOfImportProcessing);
          }
          final String _tmpFileName;
          if (_stmt.isNull(_columnIndexOfFileName)) {
            _tmpFileName = null;
          } else {
            _tmpFileName = _stmt.getText(_columnIndexOfFileName);
          }
          final String _tmpDeviceFileKey;
          if (_stmt.isNull(_columnIndexOfDeviceFileKey)) {
            _tmpDeviceFileKey = null;
          } else {
            _tmpDeviceFileKey = _stmt.getText(_columnIndexOfDeviceFileKey);
          }
          final String _tmpDeviceMac;
          if (_stmt.isNull(_columnIndexOfDeviceMac)) {
            _tmpDeviceMac = null;
          } else {
            _tmpDeviceMac = _stmt.getText(_columnIndexOfDeviceMac);
          }
          final String _tmpDeviceDir;
          if (_stmt.isNull(_columnIndexOfDeviceDir)) {
            _tmpDeviceDir = null;
          } else {
            _tmpDeviceDir = _stmt.getText(_columnIndexOfDeviceDir);
          }
          final String _tmpRecordingId;
          if (_stmt.isNull(_columnIndexOfRecordingId)) {
            _tmpRecordingId = null;
          } else {
            _tmpRecordingId = _stmt.getText(_columnIndexOfRecordingId);
          }
          final int _tmpDuration;
          _tmpDuration = (int) (_stmt.getLong(_columnIndexOfDuration));
          final String _tmpCardId;
          if (_stmt.isNull(_columnIndexOfCardId)) {
            _tmpCardId = null;
          } else {
            _tmpCardId = _stmt.getText(_columnIndexOfCardId);
          }
          final String _tmpUploadUrl;
          if (_stmt.isNull(_columnIndexOfUploadUrl)) {
            _tmpUploadUrl = null;
          } else {
            _tmpUploadUrl = _stmt.getText(_columnIndexOfUploadUrl);
          }
          final String _tmpObjectKey;
          if (_stmt.isNull(_columnIndexOfObjectKey)) {
            _tmpObjectKey = null;
          } else {
            _tmpObjectKey = _stmt.getText(_columnIndexOfObjectKey);
          }
          final String _tmpSessionId;
          if (_stmt.isNull(_columnIndexOfSessionId)) {
            _tmpSessionId = null;
          } else {
            _tmpSessionId = _stmt.getText(_columnIndexOfSessionId);
          }
          final String _tmpTitle;
          if (_stmt.isNull(_columnIndexOfTitle)) {
            _tmpTitle = null;
          } else {
            _tmpTitle = _stmt.getText(_columnIndexOfTitle);
          }
          final long _tmpCreatedAt;
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt);
          final String _tmpAudioFilePath;
          if (_stmt.isNull(_columnIndexOfAudioFilePath)) {
            _tmpAudioFilePath = null;
          } else {
            _tmpAudioFilePath = _stmt.getText(_columnIndexOfAudioFilePath);
          }
          final String _tmpTranscriptFilePath;
          if (_stmt.isNull(_columnIndexOfTranscriptFilePath)) {
            _tmpTranscriptFilePath = null;
          } else {
            _tmpTranscriptFilePath = _stmt.getText(_columnIndexOfTranscriptFilePath);
          }
          final Long _tmpLastFlushAt;
          if (_stmt.isNull(_columnIndexOfLastFlushAt)) {
            _tmpLastFlushAt = null;
          } else {
            _tmpLastFlushAt = _stmt.getLong(_columnIndexOfLastFlushAt);
          }
          final String _tmpFailureReason;
          if (_stmt.isNull(_columnIndexOfFailureReason)) {
            _tmpFailureReason = null;
          } else {
            _tmpFailureReason = _stmt.getText(_columnIndexOfFailureReason);
          }
          final Long _tmpLastErrorAt;
          if (_stmt.isNull(_columnIndexOfLastErrorAt)) {
            _tmpLastErrorAt = null;
          } else {
            _tmpLastErrorAt = _stmt.getLong(_columnIndexOfLastErrorAt);
          }
          final String _tmpRecordingSourceErrorCode;
          if (_stmt.isNull(_columnIndexOfRecordingSourceErrorCode)) {
            _tmpRecordingSourceErrorCode = null;
          } else {
            _tmpRecordingSourceErrorCode = _stmt.getText(_columnIndexOfRecordingSourceErrorCode);
          }
          final Long _tmpMeasuredDurationMs;
          if (_stmt.isNull(_columnIndexOfMeasuredDurationMs)) {
            _tmpMeasuredDurationMs = null;
          } else {
            _tmpMeasuredDurationMs = _stmt.getLong(_columnIndexOfMeasuredDurationMs);
          }
          final boolean _tmpAutomaticTranscriptionApproved;
          final int _tmp_2;
          _tmp_2 = (int) (_stmt.getLong(_columnIndexOfAutomaticTranscriptionApproved));
          _tmpAutomaticTranscriptionApproved = _tmp_2 != 0;
          _item = new CardFileInfoEntity(_tmpId,_tmpStatus,_tmpCloudPipelineReleased,_tmpCloudReleaseRequested,_tmpSourceDeviceType,_tmpOwnerFingerprint,_tmpImportProcessing,_tmpFileName,_tmpDeviceFileKey,_tmpDeviceMac,_tmpDeviceDir,_tmpRecordingId,_tmpDuration,_tmpCardId,_tmpUploadUrl,_tmpObjectKey,_tmpSessionId,_tmpTitle,_tmpCreatedAt,_tmpAudioFilePath,_tmpTranscriptFilePath,_tmpLastFlushAt,_tmpFailureReason,_tmpLastErrorAt,_tmpRecordingSourceErrorCode,_tmpMeasuredDurationMs,_tmpAutomaticTranscriptionApproved);
          _result.add(_item);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Suspending lookup of one row by sessionId, completing with the entity or null. The same
  // sessionId match drives updatePromoted, updateLastFlushAt and deleteBySessionId further down.
  @Override
  public Object queryBySessionId(final String sessionId,
      final Continuation<? super CardFileInfoEntity> $completion) {
    final String _sql = "SELECT * FROM card WHERE sessionId = ? LIMIT 1";
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (sessionId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, sessionId);
        }
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfStatus = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "status");
        final int _columnIndexOfCloudPipelineReleased = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "cloudPipelineReleased");
        final int _columnIndexOfCloudReleaseRequested = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "cloudReleaseRequested");
        final int _columnIndexOfSourceDeviceType = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "sourceDeviceType");
        final int _columnIndexOfOwnerFingerprint = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "ownerFingerprint");
        final int _columnIndexOfImportProcessing = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "importProcessing");
        final int _columnIndexOfFileName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "fileName");
        final int _columnIndexOfDeviceFileKey = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "deviceFileKey");
        final int _columnIndexOfDeviceMac = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "deviceMac");
        final int _columnIndexOfDeviceDir = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "deviceDir");
        final int _columnIndexOfRecordingId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "recordingId");
        final int _columnIndexOfDuration = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "duration");
        final int _columnIndexOfCardId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "cardId");
        final int _columnIndexOfUploadUrl = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "uploadUrl");
        final int _columnIndexOfObjectKey = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "objectKey");
        final int _columnIndexOfSessionId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "sessionId");
        final int _columnIndexOfTitle = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "title");
        final int _columnIndexOfCreatedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "createdAt");
        final int _columnIndexOfAudioFilePath = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "audioFilePath");
        final int _columnIndexOfTranscriptFilePath = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "transcriptFilePath");
        final int _columnIndexOfLastFlushAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "lastFlushAt");
        final int _columnIndexOfFailureReason = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "failureReason");
        final int _columnIndexOfLastErrorAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "lastErrorAt");
        final int _columnIndexOfRecordingSourceErrorCode = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "recordingSourceErrorCode");
        final int _columnIndexOfMeasuredDurationMs = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "measuredDurationMs");
        final int _columnIndexOfAutomaticTranscriptionApproved = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "automaticTranscriptionApproved");
        final CardFileInfoEntity _result;
        // No row for the session leaves the result null.
        if (_stmt.step()) {
          final long _tmpId;
          _tmpId = _stmt.getLong(_columnIndexOfId);
          final int _tmpStatus;
          _tmpStatus = (int) (_stmt.getLong(_columnIndexOfStatus));
          final boolean _tmpCloudPipelineReleased;
          final int _tmp;
          _tmp = (int) (_stmt.getLong(_columnIndexOfCloudPipelineReleased));
          _tmpCloudPipelineReleased = _tmp != 0;
          final boolean _tmpCloudReleaseRequested;
          final int _tmp_1;
          _tmp_1 = (int) (_stmt.getLong(_columnIndexOfCloudReleaseRequested));
          _tmpCloudReleaseRequested = _tmp_1 != 0;
          final Integer _tmpSourceDeviceType;
          if (_stmt.isNull(_columnIndexOfSourceDeviceType)) {
            _tmpSourceDeviceType = null;
          } else {
            _tmpSourceDeviceType = (int) (_stmt.getLong(_columnIndexOfSourceDeviceType));
          }
          final String _tmpOwnerFingerprint;
          if (_stmt.isNull(_columnIndexOfOwnerFingerprint)) {
            _tmpOwnerFingerprint = null;
          } else {
            _tmpOwnerFingerprint = _stmt.getText(_columnIndexOfOwnerFingerprint);
          }
          final String _tmpImportProcessing;
          if (_stmt.isNull(_columnIndexOfImportProcessing)) {
            _tmpImportProcessing = null;
          } else {
            _tmpImportProcessing = _stmt.getText(_columnIndexOfImportProcessing);
          }
          final String _tmpFileName;
          if (_stmt.isNull(_columnIndexOfFileName)) {
            _tmpFileName = null;
          } else {
            _tmpFileName = _stmt.getText(_columnIndexOfFileName);
          }
          final String _tmpDeviceFileKey;
          if (_stmt.isNull(_columnIndexOfDeviceFileKey)) {
            _tmpDeviceFileKey = null;
          } else {
            _tmpDeviceFileKey = _stmt.getText(_columnIndexOfDeviceFileKey);
          }
          final String _tmpDeviceMac;
          if (_stmt.isNull(_columnIndexOfDeviceMac)) {
            _tmpDeviceMac = null;
          } else {
            _tmpDeviceMac = _stmt.getText(_columnIndexOfDeviceMac);
          }
          final String _tmpDeviceDir;
          if (_stmt.isNull(_columnIndexOfDeviceDir)) {
            _tmpDeviceDir = null;
          } else {
            _tmpDeviceDir = _stmt.getText(_columnIndexOfDeviceDir);
          }
          final String _tmpRecordingId;
          if (_stmt.isNull(_columnIndexOfRecordingId)) {
            _tmpRecordingId = null;
          } else {
            _tmpRecordingId = _stmt.getText(_columnIndexOfRecordingId);
          }
          final int _tmpDuration;
          _tmpDuration = (int) (_stmt.getLong(_columnIndexOfDuration));
          final String _tmpCardId;
          if (_stmt.isNull(_columnIndexOfCardId)) {
            _tmpCardId = null;
          } else {
            _tmpCardId = _stmt.getText(_columnIndexOfCardId);
          }
          final String _tmpUploadUrl;
          if (_stmt.isNull(_columnIndexOfUploadUrl)) {
            _tmpUploadUrl = null;
          } else {
            _tmpUploadUrl = _stmt.getText(_columnIndexOfUploadUrl);
          }
          final String _tmpObjectKey;
          if (_stmt.isNull(_columnIndexOfObjectKey)) {
            _tmpObjectKey = null;
          } else {
            _tmpObjectKey = _stmt.getText(_columnIndexOfObjectKey);
          }
          final String _tmpSessionId;
          if (_stmt.isNull(_columnIndexOfSessionId)) {
            _tmpSessionId = null;
          } else {
            _tmpSessionId = _stmt.getText(_columnIndexOfSessionId);
          }
          final String _tmpTitle;
          if (_stmt.isNull(_columnIndexOfTitle)) {
            _tmpTitle = null;
          } else {
            _tmpTitle = _stmt.getText(_columnIndexOfTitle);
          }
          final long _tmpCreatedAt;
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt);
          final String _tmpAudioFilePath;
          if (_stmt.isNull(_columnIndexOfAudioFilePath)) {
            _tmpAudioFilePath = null;
          } else {
            _tmpAudioFilePath = _stmt.getText(_columnIndexOfAudioFilePath);
          }
          final String _tmpTranscriptFilePath;
          if (_stmt.isNull(_columnIndexOfTranscriptFilePath)) {
            _tmpTranscriptFilePath = null;
          } else {
            _tmpTranscriptFilePath = _stmt.getText(_columnIndexOfTranscriptFilePath);
          }
          final Long _tmpLastFlushAt;
          if (_stmt.isNull(_columnIndexOfLastFlushAt)) {
            _tmpLastFlushAt = null;
          } else {
            _tmpLastFlushAt = _stmt.getLong(_columnIndexOfLastFlushAt);
          }
          final String _tmpFailureReason;
          if (_stmt.isNull(_columnIndexOfFailureReason)) {
            _tmpFailureReason = null;
          } else {
            _tmpFailureReason = _stmt.getText(_columnIndexOfFailureReason);
          }
          final Long _tmpLastErrorAt;
          if (_stmt.isNull(_columnIndexOfLastErrorAt)) {
            _tmpLastErrorAt = null;
          } else {
            _tmpLastErrorAt = _stmt.getLong(_columnIndexOfLastErrorAt);
          }
          final String _tmpRecordingSourceErrorCode;
          if (_stmt.isNull(_columnIndexOfRecordingSourceErrorCode)) {
            _tmpRecordingSourceErrorCode = null;
          } else {
            _tmpRecordingSourceErrorCode = _stmt.getText(_columnIndexOfRecordingSourceErrorCode);
          }
          final Long _tmpMeasuredDurationMs;
          if (_stmt.isNull(_columnIndexOfMeasuredDurationMs)) {
            _tmpMeasuredDurationMs = null;
          } else {
            _tmpMeasuredDurationMs = _stmt.getLong(_columnIndexOfMeasuredDurationMs);
          }
          final boolean _tmpAutomaticTranscriptionApproved;
          final int _tmp_2;
          _tmp_2 = (int) (_stmt.getLong(_columnIndexOfAutomaticTranscriptionApproved));
          _tmpAutomaticTranscriptionApproved = _tmp_2 != 0;
          _result = new CardFileInfoEntity(_tmpId,_tmpStatus,_tmpCloudPipelineReleased,_tmpCloudReleaseRequested,_tmpSourceDeviceType,_tmpOwnerFingerprint,_tmpImportProcessing,_tmpFileName,_tmpDeviceFileKey,_tmpDeviceMac,_tmpDeviceDir,_tmpRecordingId,_tmpDuration,_tmpCardId,_tmpUploadUrl,_tmpObjectKey,_tmpSessionId,_tmpTitle,_tmpCreatedAt,_tmpAudioFilePath,_tmpTranscriptFilePath,_tmpLastFlushAt,_tmpFailureReason,_tmpLastErrorAt,_tmpRecordingSourceErrorCode,_tmpMeasuredDurationMs,_tmpAutomaticTranscriptionApproved);
        } else {
          _result = null;
        }
        return _result;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Suspending fetch of the whole card table, decoded into entities. Every row is built before the
  // list is returned, so memory grows with the number of rows.
  @Override
  public Object queryAll(final Continuation<? super List<CardFileInfoEntity>> $completion) {
    // No WHERE and no ORDER BY: all rows, in the order SQLite returns them.
    final String _sql = "SELECT * FROM card";
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfStatus = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "status");
        final int _columnIndexOfCloudPipelineReleased = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "cloudPipelineReleased");
        final int _columnIndexOfCloudReleaseRequested = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "cloudReleaseRequested");
        final int _columnIndexOfSourceDeviceType = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "sourceDeviceType");
        final int _columnIndexOfOwnerFingerprint = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "ownerFingerprint");
        final int _columnIndexOfImportProcessing = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "importProcessing");
        final int _columnIndexOfFileName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "fileName");
        final int _columnIndexOfDeviceFileKey = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "deviceFileKey");
        final int _columnIndexOfDeviceMac = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "deviceMac");
        final int _columnIndexOfDeviceDir = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "deviceDir");
        final int _columnIndexOfRecordingId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "recordingId");
        final int _columnIndexOfDuration = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "duration");
        final int _columnIndexOfCardId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "cardId");
        final int _columnIndexOfUploadUrl = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "uploadUrl");
        final int _columnIndexOfObjectKey = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "objectKey");
        final int _columnIndexOfSessionId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "sessionId");
        final int _columnIndexOfTitle = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "title");
        final int _columnIndexOfCreatedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "createdAt");
        final int _columnIndexOfAudioFilePath = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "audioFilePath");
        final int _columnIndexOfTranscriptFilePath = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "transcriptFilePath");
        final int _columnIndexOfLastFlushAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "lastFlushAt");
        final int _columnIndexOfFailureReason = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "failureReason");
        final int _columnIndexOfLastErrorAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "lastErrorAt");
        final int _columnIndexOfRecordingSourceErrorCode = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "recordingSourceErrorCode");
        final int _columnIndexOfMeasuredDurationMs = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "measuredDurationMs");
        final int _columnIndexOfAutomaticTranscriptionApproved = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "automaticTranscriptionApproved");
        final List<CardFileInfoEntity> _result = new ArrayList<CardFileInfoEntity>();
        while (_stmt.step()) {
          final CardFileInfoEntity _item;
          final long _tmpId;
          _tmpId = _stmt.getLong(_columnIndexOfId);
          final int _tmpStatus;
          _tmpStatus = (int) (_stmt.getLong(_columnIndexOfStatus));
          final boolean _tmpCloudPipelineReleased;
          final int _tmp;
          _tmp = (int) (_stmt.getLong(_columnIndexOfCloudPipelineReleased));
          _tmpCloudPipelineReleased = _tmp != 0;
          final boolean _tmpCloudReleaseRequested;
          final int _tmp_1;
          _tmp_1 = (int) (_stmt.getLong(_columnIndexOfCloudReleaseRequested));
          _tmpCloudReleaseRequested = _tmp_1 != 0;
          final Integer _tmpSourceDeviceType;
          if (_stmt.isNull(_columnIndexOfSourceDeviceType)) {
            _tmpSourceDeviceType = null;
          } else {
            _tmpSourceDeviceType = (int) (_stmt.getLong(_columnIndexOfSourceDeviceType));
          }
          final String _tmpOwnerFingerprint;
          if (_stmt.isNull(_columnIndexOfOwnerFingerprint)) {
            _tmpOwnerFingerprint = null;
          } else {
            _tmpOwnerFingerprint = _stmt.getText(_columnIndexOfOwnerFingerprint);
          }
          final String _tmpImportProcessing;
          if (_stmt.isNull(_columnIndexOfImportProcessing)) {
            _tmpImportProcessing = null;
          } else {
            _tmpImportProcessing = _stmt.getText(_columnIndexOfImportProcessing);
          }
          final String _tmpFileName;
          if (_stmt.isNull(_columnIndexOfFileName)) {
            _tmpFileName = null;
          } else {
            _tmpFileName = _stmt.getText(_columnIndexOfFileName);
          }
          final String _tmpDeviceFileKey;
          if (_stmt.isNull(_columnIndexOfDeviceFileKey)) {
            _tmpDeviceFileKey = null;
          } else {
            _tmpDeviceFileKey = _stmt.getText(_columnIndexOfDeviceFileKey);
          }
          final String _tmpDeviceMac;
          if (_stmt.isNull(_columnIndexOfDeviceMac)) {
            _tmpDeviceMac = null;
          } else {
            _tmpDeviceMac = _stmt.getText(_columnIndexOfDeviceMac);
          }
          final String _tmpDeviceDir;
          if (_stmt.isNull(_columnIndexOfDeviceDir)) {
            _tmpDeviceDir = null;
          } else {
            _tmpDeviceDir = _stmt.getText(_columnIndexOfDeviceDir);
          }
          final String _tmpRecordingId;
          if (_stmt.isNull(_columnIndexOfRecordingId)) {
            _tmpRecordingId = null;
          } else {
            _tmpRecordingId = _stmt.getText(_columnIndexOfRecordingId);
          }
          final int _tmpDuration;
          _tmpDuration = (int) (_stmt.getLong(_columnIndexOfDuration));
          final String _tmpCardId;
          if (_stmt.isNull(_columnIndexOfCardId)) {
            _tmpCardId = null;
          } else {
            _tmpCardId = _stmt.getText(_columnIndexOfCardId);
          }
          final String _tmpUploadUrl;
          if (_stmt.isNull(_columnIndexOfUploadUrl)) {
            _tmpUploadUrl = null;
          } else {
            _tmpUploadUrl = _stmt.getText(_columnIndexOfUploadUrl);
          }
          final String _tmpObjectKey;
          if (_stmt.isNull(_columnIndexOfObjectKey)) {
            _tmpObjectKey = null;
          } else {
            _tmpObjectKey = _stmt.getText(_columnIndexOfObjectKey);
          }
          final String _tmpSessionId;
          if (_stmt.isNull(_columnIndexOfSessionId)) {
            _tmpSessionId = null;
          } else {
            _tmpSessionId = _stmt.getText(_columnIndexOfSessionId);
          }
          final String _tmpTitle;
          if (_stmt.isNull(_columnIndexOfTitle)) {
            _tmpTitle = null;
          } else {
            _tmpTitle = _stmt.getText(_columnIndexOfTitle);
          }
          final long _tmpCreatedAt;
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt);
          final String _tmpAudioFilePath;
          if (_stmt.isNull(_columnIndexOfAudioFilePath)) {
            _tmpAudioFilePath = null;
          } else {
            _tmpAudioFilePath = _stmt.getText(_columnIndexOfAudioFilePath);
          }
          final String _tmpTranscriptFilePath;
          if (_stmt.isNull(_columnIndexOfTranscriptFilePath)) {
            _tmpTranscriptFilePath = null;
          } else {
            _tmpTranscriptFilePath = _stmt.getText(_columnIndexOfTranscriptFilePath);
          }
          final Long _tmpLastFlushAt;
          if (_stmt.isNull(_columnIndexOfLastFlushAt)) {
            _tmpLastFlushAt = null;
          } else {
            _tmpLastFlushAt = _stmt.getLong(_columnIndexOfLastFlushAt);
          }
          final String _tmpFailureReason;
          if (_stmt.isNull(_columnIndexOfFailureReason)) {
            _tmpFailureReason = null;
          } else {
            _tmpFailureReason = _stmt.getText(_columnIndexOfFailureReason);
          }
          final Long _tmpLastErrorAt;
          if (_stmt.isNull(_columnIndexOfLastErrorAt)) {
            _tmpLastErrorAt = null;
          } else {
            _tmpLastErrorAt = _stmt.getLong(_columnIndexOfLastErrorAt);
          }
          final String _tmpRecordingSourceErrorCode;
          if (_stmt.isNull(_columnIndexOfRecordingSourceErrorCode)) {
            _tmpRecordingSourceErrorCode = null;
          } else {
            _tmpRecordingSourceErrorCode = _stmt.getText(_columnIndexOfRecordingSourceErrorCode);
          }
          final Long _tmpMeasuredDurationMs;
          if (_stmt.isNull(_columnIndexOfMeasuredDurationMs)) {
            _tmpMeasuredDurationMs = null;
          } else {
            _tmpMeasuredDurationMs = _stmt.getLong(_columnIndexOfMeasuredDurationMs);
          }
          final boolean _tmpAutomaticTranscriptionApproved;
          final int _tmp_2;
          _tmp_2 = (int) (_stmt.getLong(_columnIndexOfAutomaticTranscriptionApproved));
          _tmpAutomaticTranscriptionApproved = _tmp_2 != 0;
          _item = new CardFileInfoEntity(_tmpId,_tmpStatus,_tmpCloudPipelineReleased,_tmpCloudReleaseRequested,_tmpSourceDeviceType,_tmpOwnerFingerprint,_tmpImportProcessing,_tmpFileName,_tmpDeviceFileKey,_tmpDeviceMac,_tmpDeviceDir,_tmpRecordingId,_tmpDuration,_tmpCardId,_tmpUploadUrl,_tmpObjectKey,_tmpSessionId,_tmpTitle,_tmpCreatedAt,_tmpAudioFilePath,_tmpTranscriptFilePath,_tmpLastFlushAt,_tmpFailureReason,_tmpLastErrorAt,_tmpRecordingSourceErrorCode,_tmpMeasuredDurationMs,_tmpAutomaticTranscriptionApproved);
          _result.add(_item);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Suspending tally of status values over rows that have a non-empty deviceFileKey, in ascending
  // status order. Statuses with no such rows are absent from the list rather than reported as 0.
  // For example, rows with statuses 1, 1 and 4 give (1, 2) then (4, 1).
  @Override
  public Object countBoxFilesByStatus(
      final Continuation<? super List<CardStatusCount>> $completion) {
    // Rows whose deviceFileKey is NULL or empty are left out of every group.
    final String _sql = "\n" + 
            "        SELECT status, COUNT(*) AS count FROM card\n" + 
            "        WHERE deviceFileKey IS NOT NULL AND deviceFileKey != ''\n" + 
            "        GROUP BY status ORDER BY status\n" + 
            "        ";
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        final List<CardStatusCount> _result = new ArrayList<CardStatusCount>();
        while (_stmt.step()) {
          final CardStatusCount _item;
          final int _tmpStatus;
          // The result columns are read by position: 0 is status and 1 is the count alias,
          // matching the order of the SELECT list.
          _tmpStatus = (int) (_stmt.getLong(0));
          final int _tmpCount;
          _tmpCount = (int) (_stmt.getLong(1));
          _item = new CardStatusCount(_tmpStatus,_tmpCount);
          _result.add(_item);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Suspending count of rows with a non-empty deviceFileKey whose status is strictly below
  // terminalStatus. With terminalStatus 5, rows at statuses 0 to 4 count and a row at 5 does not.
  @Override
  public Object countPendingBoxFiles(final int terminalStatus,
      final Continuation<? super Integer> $completion) {
    final String _sql = "\n" + 
            "        SELECT COUNT(*) FROM card\n" + 
            "        WHERE deviceFileKey IS NOT NULL AND deviceFileKey != '' AND status < ?\n" + 
            "        ";
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, terminalStatus);
        final Integer _result;
        if (_stmt.step()) {
          final Integer _tmp;
          if (_stmt.isNull(0)) {
            _tmp = null;
          } else {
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

  // Blocking delete of rows by id list that returns how many rows were actually removed. Ids that
  // are not present do not count, so deleting [3, 4, 99] when only 3 and 4 exist returns 2; an
  // empty list removes nothing and returns 0.
  @Override
  public int deleteLocalCoalescedRows(final List<Long> ids) {
    final StringBuilder _stringBuilder = new StringBuilder();
    _stringBuilder.append("DELETE FROM card WHERE id IN (");
    final int _inputSize = ids.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    return DBUtil.performBlocking(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        // A null element binds NULL, which id IN (...) never matches, so that element deletes
        // nothing.
        for (Long _item : ids) {
          if (_item == null) {
            _stmt.bindNull(_argIndex);
          } else {
            _stmt.bindLong(_argIndex, _item);
          }
          _argIndex++;
        }
        _stmt.step();
        // getTotalChangedRows reports the rows changed by the DELETE just stepped on this
        // connection, and that count becomes the return value.
        return SQLiteConnectionUtil.getTotalChangedRows(_connection);
      } finally {
        _stmt.close();
      }
    });
  }

  // Blocking write of an error code onto one row, made only while that row has no device key (NULL
  // or empty). It returns 1 when written and 0 when the id is missing or the row already has a
  // key, so the caller can tell whether the mark applied.
  @Override
  public int markLegacyDeviceIdentityConflict(final long id, final String code) {
    // The key condition sits inside the WHERE, so the check and the write happen in one statement;
    // no separate read comes between them that another write could make stale.
    final String _sql = "UPDATE card SET recordingSourceErrorCode = ? WHERE id = ? AND (deviceFileKey IS NULL OR deviceFileKey = '')";
    return DBUtil.performBlocking(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (code == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, code);
        }
        _argIndex = 2;
        _stmt.bindLong(_argIndex, id);
        // step() runs the UPDATE; a WHERE that matches nothing is not an error and simply leaves
        // the count at 0.
        _stmt.step();
        return SQLiteConnectionUtil.getTotalChangedRows(_connection);
      } finally {
        _stmt.close();
      }
    });
  }

  // Blocking set of deviceFileKey on one row, made only if the row's key is NULL or empty, so an
  // existing key is never overwritten. It returns 1 on success and 0 if the id is unknown or a key
  // is already present. For example, two calls with different keys on row 8 store the first key
  // and return 1, then 0.
  @Override
  public int fillLegacyDeviceFileKeyIfMissing(final long id, final String key) {
    final String _sql = "UPDATE card SET deviceFileKey = ? WHERE id = ? AND (deviceFileKey IS NULL OR deviceFileKey = '')";
    return DBUtil.performBlocking(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (key == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, key);
        }
        _argIndex = 2;
        _stmt.bindLong(_argIndex, id);
        _stmt.step();
        return SQLiteConnectionUtil.getTotalChangedRows(_connection);
      } finally {
        _stmt.close();
      }
    });
  }

  // Blocking, unconditional update of one row by id: importProcessing becomes 'LOCAL_ONLY', both
  // cloud flags drop to 0 and failureReason takes the given reason. It returns 1 if the id exists
  // and 0 otherwise.
  @Override
  public int holdAutomaticTranscriptionRow(final long id, final String reason) {
    // Unlike the authorize statements below, no owner, key or current-state condition is checked,
    // so it applies whatever the row's present processing value is.
    final String _sql = "UPDATE card SET importProcessing = 'LOCAL_ONLY', cloudPipelineReleased = 0, cloudReleaseRequested = 0, failureReason = ? WHERE id = ?";
    return DBUtil.performBlocking(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (reason == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, reason);
        }
        _argIndex = 2;
        _stmt.bindLong(_argIndex, id);
        _stmt.step();
        return SQLiteConnectionUtil.getTotalChangedRows(_connection);
      } finally {
        _stmt.close();
      }
    });
  }

  // Blocking grant of cloud processing for one row that marks it 'CLOUD_INDIVIDUAL'. It applies
  // only when id, owner and key all match, the row is still 'LOCAL_ONLY', sourceDeviceType is 3
  // and an audio path is present. It returns 1 when granted and 0 otherwise.
  @Override
  public int authorizeIndependentLocalRecordingCloud(final long id, final String owner,
      final String key) {
    // On success the row leaves 'LOCAL_ONLY', so a second identical call finds no match and
    // returns 0; repeating the call changes nothing further. Both cloud flags and
    // automaticTranscriptionApproved are set to 1, and failureReason is cleared, in the same
    // statement.
    final String _sql = "UPDATE card SET importProcessing = 'CLOUD_INDIVIDUAL', cloudReleaseRequested = 1, cloudPipelineReleased = 1, automaticTranscriptionApproved = 1, failureReason = NULL WHERE id = ? AND ownerFingerprint = ? AND deviceFileKey = ? AND importProcessing = 'LOCAL_ONLY' AND sourceDeviceType = 3 AND audioFilePath IS NOT NULL";
    return DBUtil.performBlocking(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        // Placeholder order is id, owner, key. A null owner or key binds NULL, the equality then
        // fails, and nothing changes.
        _stmt.bindLong(_argIndex, id);
        _argIndex = 2;
        if (owner == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, owner);
        }
        _argIndex = 3;
        if (key == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, key);
        }
        _stmt.step();
        return SQLiteConnectionUtil.getTotalChangedRows(_connection);
      } finally {
        _stmt.close();
      }
    });
  }

  // Same grant as authorizeIndependentLocalRecordingCloud, but it writes 'CLOUD' and has no
  // sourceDeviceType condition, so it applies to any device type. It returns the changed-row
  // count, 0 or 1, and a repeated call returns 0 once the row has left 'LOCAL_ONLY'.
  @Override
  public int authorizeLocalRecordingCloud(final long id, final String owner, final String key) {
    final String _sql = "UPDATE card SET importProcessing = 'CLOUD', cloudReleaseRequested = 1, cloudPipelineReleased = 1, automaticTranscriptionApproved = 1, failureReason = NULL WHERE id = ? AND ownerFingerprint = ? AND deviceFileKey = ? AND importProcessing = 'LOCAL_ONLY' AND audioFilePath IS NOT NULL";
    return DBUtil.performBlocking(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, id);
        _argIndex = 2;
        if (owner == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, owner);
        }
        _argIndex = 3;
        if (key == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, key);
        }
        _stmt.step();
        return SQLiteConnectionUtil.getTotalChangedRows(_connection);
      } finally {
        _stmt.close();
      }
    });
  }

  // Suspending switch of cloudPipelineReleased from 0 to 1 for rows with this deviceFileKey,
  // device type and owner that requested release, pass the status-12 approval rule and have
  // importProcessing NULL or 'CLOUD'. It completes with the number of rows switched.
  @Override
  public Object releaseImportedRecordingToCloud(final String deviceFileKey,
      final int sourceDeviceType, final String ownerFingerprint,
      final Continuation<? super Integer> $completion) {
    // Because the WHERE requires cloudPipelineReleased = 0, a second call for the same key returns
    // 0, so the count tells a caller whether this particular call made the release.
    final String _sql = "\n" + 
            "        UPDATE card SET cloudPipelineReleased = 1\n" + 
            "        WHERE deviceFileKey = ?\n" + 
            "          AND cloudPipelineReleased = 0\n" + 
            "          AND cloudReleaseRequested = 1\n" + 
            "          AND (status != 12 OR automaticTranscriptionApproved = 1)\n" + 
            "          AND (importProcessing IS NULL OR importProcessing = 'CLOUD')\n" + 
            "          AND sourceDeviceType = ?\n" + 
            "          AND ownerFingerprint = ?\n" + 
            "        ";
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        // Bind order matches the parameter order: key at 1, device type at 2, owner at 3. A null
        // key or owner binds NULL and matches no rows.
        if (deviceFileKey == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, deviceFileKey);
        }
        _argIndex = 2;
        _stmt.bindLong(_argIndex, sourceDeviceType);
        _argIndex = 3;
        if (ownerFingerprint == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, ownerFingerprint);
        }
        _stmt.step();
        return SQLiteConnectionUtil.getTotalChangedRows(_connection);
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Suspending write of an error code onto every row with this cardId, completing with Unit. The
  // number of rows touched is not reported, and unlike markLegacyDeviceIdentityConflict there is
  // no condition on the device key.
  @Override
  public Object markRecordingSourceRejected(final String cardId, final String code,
      final Continuation<? super Unit> $completion) {
    final String _sql = "UPDATE card SET recordingSourceErrorCode = ? WHERE cardId = ?";
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (code == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, code);
        }
        _argIndex = 2;
        if (cardId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, cardId);
        }
        // The UPDATE runs through step(), and the method returns Unit however many rows matched.
        _stmt.step();
        return Unit.INSTANCE;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Suspending delete of every row in card; collectors of observeCardFileTableChanges then read a
  // count of 0.
  @Override
  public Object deleteAll(final Continuation<? super Unit> $completion) {
    final String _sql = "DELETE FROM card";
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        // A single step executes the DELETE; there is no result row to read.
        _stmt.step();
        return Unit.INSTANCE;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Suspending delete of rows whose status is at least minStatus. With minStatus 10, rows at 10,
  // 11 and 12 are removed and a row at 9 stays.
  @Override
  public Object deleteCompleted(final int minStatus, final Continuation<? super Unit> $completion) {
    final String _sql = "DELETE FROM card WHERE status >= ?";
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, minStatus);
        _stmt.step();
        return Unit.INSTANCE;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Suspending delete of all rows sharing a cardId; a null cardId deletes nothing.
  @Override
  public Object deleteByCardId(final String cardId, final Continuation<? super Unit> $completion) {
    final String _sql = "DELETE FROM card WHERE cardId = ?";
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (cardId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, cardId);
        }
        _stmt.step();
        return Unit.INSTANCE;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Suspending delete of all rows with exactly this fileName; no '.mp3' variant is considered.
  @Override
  public Object deleteByFileName(final String fileName,
      final Continuation<? super Unit> $completion) {
    final String _sql = "DELETE FROM card WHERE fileName = ?";
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (fileName == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, fileName);
        }
        _stmt.step();
        return Unit.INSTANCE;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Blocking delete of one row, made only while the row is still 'LOCAL_ONLY' and its id, owner
  // and key all match. It returns 1 if the row was removed and 0 otherwise, so a row that an
  // authorize call has already moved to cloud processing survives.
  @Override
  public int deleteSelectedLocalForAuthorization(final long id, final String owner,
      final String key) {
    final String _sql = "DELETE FROM card WHERE id = ? AND ownerFingerprint = ? AND deviceFileKey = ? AND importProcessing = 'LOCAL_ONLY'";
    return DBUtil.performBlocking(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, id);
        _argIndex = 2;
        if (owner == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, owner);
        }
        _argIndex = 3;
        if (key == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, key);
        }
        _stmt.step();
        // The changed-row count, 0 or 1, is the return value.
        return SQLiteConnectionUtil.getTotalChangedRows(_connection);
      } finally {
        _stmt.close();
      }
    });
  }

  // Suspending delete of the row with this id; a missing id is a silent no-op.
  @Override
  public Object deleteById(final long id, final Continuation<? super Unit> $completion) {
    final String _sql = "DELETE FROM card WHERE id = ?";
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, id);
        _stmt.step();
        return Unit.INSTANCE;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Suspending batch delete by ids. It runs the same SQL as deleteLocalCoalescedRows but completes
  // with Unit instead of a count; an empty list builds IN () and removes nothing.
  @Override
  public Object deleteByIds(final List<Long> ids, final Continuation<? super Unit> $completion) {
    final StringBuilder _stringBuilder = new StringBuilder();
    _stringBuilder.append("DELETE FROM card WHERE id IN (");
    final int _inputSize = ids.size();
    // The SQL is assembled before the database call because the placeholder count depends on the
    // list size.
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        for (Long _item : ids) {
          if (_item == null) {
            _stmt.bindNull(_argIndex);
          } else {
            _stmt.bindLong(_argIndex, _item);
          }
          _argIndex++;
        }
        _stmt.step();
        return Unit.INSTANCE;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Suspending assignment of cardId to every row that has this sessionId. The bind order puts
  // cardId at position 1 and sessionId at 2, the reverse of the parameter order.
  @Override
  public Object updatePromoted(final String sessionId, final String cardId,
      final Continuation<? super Unit> $completion) {
    final String _sql = "UPDATE card SET cardId = ? WHERE sessionId = ?";
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (cardId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, cardId);
        }
        _argIndex = 2;
        if (sessionId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, sessionId);
        }
        _stmt.step();
        return Unit.INSTANCE;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Suspending delete of all rows of one session; a null sessionId deletes nothing.
  @Override
  public Object deleteBySessionId(final String sessionId,
      final Continuation<? super Unit> $completion) {
    final String _sql = "DELETE FROM card WHERE sessionId = ?";
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (sessionId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, sessionId);
        }
        _stmt.step();
        return Unit.INSTANCE;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Suspending status move for one card: rows with this cardId and status quotaStatus get status
  // boundStatus, and their failureReason is cleared. It completes with the number of rows moved.
  // For example, with quotaStatus 7 and boundStatus 4, two rows at 7 both become 4 and the result
  // is 2.
  @Override
  public Object clearQuotaWallForCard(final String cardId, final int quotaStatus,
      final int boundStatus, final Continuation<? super Integer> $completion) {
    final String _sql = "UPDATE card SET status = ?, failureReason = NULL WHERE cardId = ? AND status = ?";
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        // boundStatus binds first because it fills SET status, while quotaStatus binds last in the
        // WHERE. Swapping these two arguments would select rows at boundStatus and set them to
        // quotaStatus instead.
        _stmt.bindLong(_argIndex, boundStatus);
        _argIndex = 2;
        if (cardId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, cardId);
        }
        _argIndex = 3;
        _stmt.bindLong(_argIndex, quotaStatus);
        _stmt.step();
        return SQLiteConnectionUtil.getTotalChangedRows(_connection);
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Suspending stamp of lastFlushAt on every row of a session; the timestamp binds at position 1
  // and the session at 2.
  @Override
  public Object updateLastFlushAt(final String sessionId, final long ts,
      final Continuation<? super Unit> $completion) {
    final String _sql = "UPDATE card SET lastFlushAt = ? WHERE sessionId = ?";
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, ts);
        _argIndex = 2;
        if (sessionId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, sessionId);
        }
        _stmt.step();
        return Unit.INSTANCE;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Returns an empty list because every column maps to a primitive, a String or a boxed number
  // that Room handles without a TypeConverter.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
