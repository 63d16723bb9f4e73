/*
 * Storage contract to look up records by scope, and to write or remove them.
 */
package com.bravavio.aiows.android.box.device

interface BondImportModeStore {
  fun read(scope: BondImportModeScope): BondImportModeRecord?

  fun write(record: BondImportModeRecord)

  fun remove(record: BondImportModeRecord)
}
