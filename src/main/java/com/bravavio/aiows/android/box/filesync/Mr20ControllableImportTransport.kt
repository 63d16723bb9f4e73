/*
 * Adds cancel, pause and BLE-to-Wi-Fi handoff controls to an MR20 import transport. Only cancel,
 * hasActiveTransfer and hasAnyActiveTransfer must be implemented. Every other member has a default
 * that does nothing, returns null or false, rejects, or delegates. pauseImport falls back to
 * pauseBle, prepareWifiUpgrade falls back to cancel, and startFromWifiUpgrade falls back to an
 * ordinary start.
 */
package com.bravavio.aiows.android.box.filesync

interface Mr20ControllableImportTransport : Mr20ImportTransport {
  suspend fun cancel(identity: ImportTaskIdentity): Mr20CancelResult
  fun hasActiveTransfer(identity: ImportTaskIdentity): Boolean

  fun hasAnyActiveTransfer(): Boolean

  /**
   * The default returns null without calling markPaused, meaning no pause was performed.
   */
  suspend fun pauseBle(
    identity: ImportTaskIdentity,
    markPaused: suspend () -> Boolean,
  ): Mr20CancelResult? = null

  // Defaults to pausing the BLE segment only.
  suspend fun pauseImport(
    identity: ImportTaskIdentity,
    markPaused: suspend () -> Boolean,
  ): Mr20CancelResult? = pauseBle(identity, markPaused)

  /**
   * False by default, so no user-selected Wi-Fi resume is ever queued.
   */
  fun queueUserSelectedWifiResume(identity: ImportTaskIdentity): Boolean = false

  fun requestWifiBoost(identity: ImportTaskIdentity): Boolean = false

  // Defaults to cancelling the active transfer before the Wi-Fi upgrade.
  suspend fun prepareWifiUpgrade(identity: ImportTaskIdentity): Mr20WifiUpgradePreparation =
    Mr20WifiUpgradePreparation(cancel(identity))
  /**
   * Unlike prepareWifiUpgrade, both file-keyed preparations report NO_ACTIVE_TRANSFER by default
   * without calling cancel.
   */
  suspend fun prepareUserSelectedWifiUpgrade(
    identity: ImportTaskIdentity,
    expectedFileKey: String,
  ): Mr20WifiUpgradePreparation =
    Mr20WifiUpgradePreparation(Mr20CancelResult.NO_ACTIVE_TRANSFER)
  suspend fun prepareWifiUpgradeForFile(
    identity: ImportTaskIdentity,
    expectedFileKey: String,
  ): Mr20WifiUpgradePreparation =
    Mr20WifiUpgradePreparation(Mr20CancelResult.NO_ACTIVE_TRANSFER)

  fun clearUserSelectedWifiResume(identity: ImportTaskIdentity) = Unit

  suspend fun startFromWifiUpgrade(
    request: DeviceFileImportRequest,
    sink: RecordingSink,
  ): DeviceImportStartResult = start(request, sink)

  // Transports without live Wi-Fi preparation leave this false.
  val supportsLiveWifiPreparation: Boolean
    get() = false

  /**
   * The default null means nothing was prepared, and startFromPreparedWifi rejects by default
   * anyway.
   */
  suspend fun prepareLiveWifi(
    source: Mr20LiveBleSource,
    admitted: () -> Boolean,
  ): Mr20PreparedWifi? = null

  /**
   * Null by default, meaning no live Wi-Fi upgrade was reserved.
   */
  fun reserveLiveWifiUpgrade(
    identity: ImportTaskIdentity,
    expectedFileKey: String?,
    requireBenefit: Boolean,
  ): Mr20LiveBleSource? = null

  suspend fun startFromPreparedWifi(
    request: DeviceFileImportRequest,
    sink: RecordingSink,
    prepared: Mr20PreparedWifi,
  ): DeviceImportStartResult =
    DeviceImportStartResult.Rejected("prepared Wi-Fi unavailable")

  suspend fun releasePreparedWifiForBle(
    request: DeviceFileImportRequest,
    prepared: Mr20PreparedWifi,
    admitted: () -> Boolean,
  ): Boolean = false

  /**
   * The default rejects, so a Wi-Fi start that was turned down does not fall back to BLE unless
   * this is overridden.
   */
  suspend fun resumeBleAfterRejectedWifiStart(
    request: DeviceFileImportRequest,
    sink: RecordingSink,
    admitted: () -> Boolean,
  ): DeviceImportStartResult =
    DeviceImportStartResult.Rejected("BLE continuation is not configured")

  fun markHotspotFailed(identity: ImportTaskIdentity) = Unit

  /**
   * markHotspotFailed is a no-op by default, so this default admission stays true even after a
   * failure.
   */
  fun automaticHotspotAdmitted(identity: ImportTaskIdentity): Boolean = true
}
