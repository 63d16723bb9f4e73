/*
 * Identifies bond import records by owner, epoch and MAC together.
 */
package com.bravavio.aiows.android.box.device

data class BondImportModeScope(
  val owner: String,
  val epoch: Long,
  val mac: String,
)
