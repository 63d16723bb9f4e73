/*
 * Persists one bond import mode record per scope as versioned JSON in shared preferences. Reads
 * need no gate, but writes and removals go through the account epoch gate and are committed only
 * while the scope's epoch and owner token is still current. Any refused or failed commit throws,
 * so callers never see a silent no-op.
 */
package com.bravavio.aiows.android.box.filesync

import android.content.Context
import com.bravavio.aiows.android.auth.AccountEpochGates
import com.bravavio.aiows.android.auth.AccountEpochToken
import com.bravavio.aiows.android.box.device.BondImportModeRecord
import com.bravavio.aiows.android.box.device.BondImportModeScope
import com.bravavio.aiows.android.box.device.BondImportModeStore
import java.util.UUID
import org.json.JSONObject

class AndroidBondImportModeStore(context: Context) : BondImportModeStore {

    private val gate = AccountEpochGates.get(context)
    private val prefs =
        context.getSharedPreferences("hera_app_preferences", Context.MODE_PRIVATE)

    override fun read(scope: BondImportModeScope): BondImportModeRecord? {
        val raw = prefs.getString(key(scope), null) ?: return null
        val json = JSONObject(raw)
        // Entries with any other version make read throw instead of returning null.
        check(json.getInt("version") == 1)
        // Validates the stored id while keeping its original text.
        val id = json.getString("id").also { UUID.fromString(it) }
        return BondImportModeRecord(scope, id)
    }

    override fun write(record: BondImportModeRecord) {
        // commitIfCurrent reports whether the block ran for the current token. The inner check
        // makes a failed synchronous commit throw, and the outer one makes a stale token throw.
        val wroteCurrent = gate.commitIfCurrent(
            AccountEpochToken(record.scope.epoch, record.scope.owner),
        ) {
            check(
                prefs.edit()
                    .putString(
                        key(record.scope),
                        JSONObject()
                            .put("version", 1)
                            .put("id", record.id)
                            .toString(),
                    )
                    .commit(),
            )
        }
        check(wroteCurrent)
    }

    override fun remove(record: BondImportModeRecord) {
        // Only removes the entry when it still equals this record, so a newer record written for
        // the same scope survives. A corrupt stored entry makes read, and so remove, throw.
        if (read(record.scope) != record) return
        val removedCurrent = gate.commitIfCurrent(
            AccountEpochToken(record.scope.epoch, record.scope.owner),
        ) {
            check(prefs.edit().remove(key(record.scope)).commit())
        }
        check(removedCurrent)
    }

    private fun key(scope: BondImportModeScope): String {
        // Owner, epoch and MAC all go into the key, so each account epoch keeps its own entry per
        // device, for example "bond_import_mode_v1_<owner>_<epoch>_<mac>".
        return "bond_import_mode_v1_${scope.owner}_${scope.epoch}_${scope.mac}"
    }
}
