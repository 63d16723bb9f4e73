/*
 * Implements the ledger_meta key-value DAO. put writes an entry with INSERT OR REPLACE, so a
 * second put for the same key overwrites its value, and get reads one value by key, returning null
 * when no row matches. Both run as Kotlin suspend calls through DBUtil.performSuspending: put as a
 * write inside a transaction, get as a read-only call.
 */
package com.bravavio.aiows.android.db;

import androidx.annotation.NonNull;
import androidx.room.EntityInsertAdapter;
import androidx.room.RoomDatabase;
import androidx.room.util.DBUtil;
import androidx.sqlite.SQLiteStatement;

import java.util.Collections;
import java.util.List;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

@SuppressWarnings({"unchecked", "deprecation"})
public final class LedgerMetaDao_Impl implements LedgerMetaDao {
    private final RoomDatabase __db;

    private final EntityInsertAdapter<LedgerMetaEntity> __insertAdapterOfLedgerMetaEntity;

    public LedgerMetaDao_Impl(@NonNull final RoomDatabase __db) {
        this.__db = __db;
        // The adapter is built once for each DAO. It binds the 1-based parameters in statement
        // order: meta_key first, then meta_value.
        this.__insertAdapterOfLedgerMetaEntity = new EntityInsertAdapter<LedgerMetaEntity>() {
            @Override
            @NonNull
            protected String createQuery() {
                return "INSERT OR REPLACE INTO `ledger_meta` (`meta_key`,`meta_value`) VALUES (?,?)";
            }

            @Override
            protected void bind(@NonNull final SQLiteStatement statement,
                    @NonNull final LedgerMetaEntity entity) {
                // Both columns are NOT NULL with no default, so a null key or value binds NULL and
                // the insert aborts on the constraint.
                if (entity.getMetaKey() == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindText(1, entity.getMetaKey());
                }
                if (entity.getMetaValue() == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindText(2, entity.getMetaValue());
                }
            }
        };
    }

    @Override
    public Object put(final LedgerMetaEntity entry, final Continuation<? super Unit> continuation) {
        // The arguments false and true make this a write run inside a transaction.
        return DBUtil.performSuspending(__db, false, true, (_connection) -> {
            __insertAdapterOfLedgerMetaEntity.insert(_connection, entry);
            return Unit.INSTANCE;
        }, continuation);
    }

    @Override
    public Object get(final String key, final Continuation<? super String> continuation) {
        final String _sql = "SELECT meta_value FROM ledger_meta WHERE meta_key = ? LIMIT 1";
        // The arguments true and false make this a read-only call with no transaction. The
        // statement is closed in the finally block even when binding or stepping throws.
        return DBUtil.performSuspending(__db, true, false, (_connection) -> {
            final SQLiteStatement _stmt = _connection.prepare(_sql);
            try {
                int _argIndex = 1;
                // A null key binds NULL, and meta_key = NULL is never true in SQL, so the query
                // returns null.
                if (key == null) {
                    _stmt.bindNull(_argIndex);
                } else {
                    _stmt.bindText(_argIndex, key);
                }
                final String _result;
                // step returning false means no row matched, so the result is null. Because
                // meta_key is the primary key, at most one row can match.
                if (_stmt.step()) {
                    final String _tmp;
                    if (_stmt.isNull(0)) {
                        _tmp = null;
                    } else {
                        _tmp = _stmt.getText(0);
                    }
                    _result = _tmp;
                } else {
                    _result = null;
                }
                return _result;
            } finally {
                _stmt.close();
            }
        }, continuation);
    }

    @NonNull
    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }
}
