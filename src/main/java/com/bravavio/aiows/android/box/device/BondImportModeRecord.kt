/*
 * Pairs a bond import scope with an ID that defaults to a fresh random UUID.
 */
package com.bravavio.aiows.android.box.device

import java.util.UUID

data class BondImportModeRecord(
  val scope: BondImportModeScope,
  val id: String = UUID.randomUUID().toString(),
)
