/*
 * Keeps this settings screen in step with the BLE device manager: each block below collects one
 * bleDeviceManager flow (or the bound-device refresh events) only while the activity is at least
 * STARTED, and repeatOnLifecycle restarts it on each return to STARTED. The collectors write
 * shared activity fields (pending update-check MACs, verified/nunchuk values, busy and reset
 * flags, in-flight OTA state) and then call the render* methods that read them. The active-device
 * collector resets most of that state, so it decides what any later emission on the other flows
 * starts from.
 */
package com.bravavio.aiows.android.box.device

// Piece of DeviceSettingsActivity.onCreate (from DeviceSettingsActivity.3.kt) that cannot be merged:
// it belongs to another version of the settings screen. Its views (device update card, battery
// preview, stale-mode banner, setOfflineMode on the pro mode view, reset button text) are not in
// activity_device_settings / ActivityDeviceSettingsBinding, and the members it uses (mr20Ota*,
// aiFirmware*, DeviceReadState, DeviceSecureCache, AppSessionEpochGate, DataRefreshEvents,
// renderDeviceUpdate, handleMr20OtaProgress, ...) are declared nowhere in the code base.
// The settings screen of this version observes its flows through ObserveRuntimeStatus,
// ObserveFilesRow, the *Loader classes etc., which onCreate now starts.
        // Feature rows are re-expanded after every layout only under enlarged font scale, where
        // their text may not fit the default row size.
        if (resources.configuration.fontScale > 1f) {
            binding.featureCard.viewTreeObserver.addOnGlobalLayoutListener {
                expandDeviceFeatureRowsIfNeeded(binding)
            }
        }
        /**
         * defaultSettingsBusy is cleared only when the read ends in Loaded or Failed; other states
         * leave it as is, but every emission still re-renders the recording mode.
         */
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                bleDeviceManager.mr20RecordingMode.collect { event ->
                    if (event is DeviceReadState.Loaded || event is DeviceReadState.Failed) {
                        defaultSettingsBusy = false
                    }
                    renderRecordingMode()
                }
            }
        }

        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                // A null MAC clears the pending MAC and the local verified/nunchuk values, then
                // returns without rendering. A MAC that differs from the one already pending drops
                // the latest values, which came from the other device; the same MAC again keeps
                // them.
                bleDeviceManager.mr20OtaCheckPending.collect { rememberedMac ->
                    if (rememberedMac == null) {
                        mr20OtaCheckPendingMac = null
                        mr20OtaLocalVerifiedAt = null
                        mr20OtaLocalNunchuk = null
                        return@collect
                    }
                    if (mr20OtaCheckPendingMac != null && mr20OtaCheckPendingMac != rememberedMac) {
                        mr20OtaLatestVerifiedAt = null
                        mr20OtaLatestNunchuk = null
                    }
                    mr20OtaCheckPendingMac = rememberedMac
                    renderDeviceUpdate()
                }
            }
        }
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                // The pending MAC is kept only while aiFirmwareProgress is Idle; during any other
                // progress state it becomes null, so a check reported mid-action is dropped.
                bleDeviceManager
                    .aiFirmwareCheckPending
                    .collect { rememberedMac ->
                        aiFirmwareCheckPendingMac =
                            rememberedMac.takeIf { _ ->
                                aiFirmwareProgress is DeviceActionProgress.Idle
                            }
                        renderDeviceUpdate()
                    }
            }
        }

        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                // With a bound device, the details target is rebuilt for it, keeping the previous
                // target's epoch if there was one, otherwise the current epoch; with none, only
                // entryEpoch is refreshed. AI assets are then cleared against the current epoch
                // and everything is re-rendered.
                DataRefreshEvents.boundChanges.collect {
                    currentBoundDevice()?.let { device ->
                        entryDetailsTarget = BoundDeviceDetailsTarget(
                            device,
                            entryDetailsTarget?.epoch ?: AppSessionEpochGate.get(this@DeviceSettingsActivity).current()
                        )
                    } ?: run {
                        entryEpoch = AppSessionEpochGate.get(this@DeviceSettingsActivity).current()
                    }
                    clearAiAssets(AppSessionEpochGate.get(this@DeviceSettingsActivity).current())
                    renderAll()
                }
            }
        }
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                // A non-null ref drops the pending OTA command, the last snapshot and the timeout
                // job. If an OTA reconnect was awaited, this arrival ends it: the running
                // operation is cancelled and the action state returns to none.
                bleDeviceManager.activeDeviceRef.collect { ref ->
                    if (ref != null) {
                        pendingMr20OtaCommand = null
                        lastObservedMr20OtaSnapshot = null
                        mr20OtaActionTimeoutJob?.cancel()
                        mr20OtaActionTimeoutJob = null
                        if (awaitingMr20OtaReconnect) {
                            awaitingMr20OtaReconnect = false
                            deviceOperation?.cancel(this@DeviceSettingsActivity)
                            deviceOperation = null
                            activeOperationMac = null
                            deviceActionRunning = false
                            activeAction = DeviceAction.None
                        }
                    }
                    val mac = ref?.normalizedMac
                    // From here the reset runs for null refs too: the reset button is re-enabled,
                    // and every update-check value is cleared except the MR20 local ones, which
                    // survive when the new device is an MR20.
                    resetInFlight = false
                    binding.btnResetDevice.isEnabled = true
                    binding.btnResetDevice.setText(R.string.device_settings_reset)
                    mr20OtaCheckPendingMac = null
                    mr20OtaLatestVerifiedAt = null
                    mr20OtaLatestNunchuk = null
                    if (ref?.deviceType != DeviceType.MR20) {
                        mr20OtaLocalVerifiedAt = null
                        mr20OtaLocalNunchuk = null
                    }
                    aiFirmwareCheckPendingMac = null
                    aiFirmwareLatestVerifiedAt = null
                    aiFirmwareLatestNunchuk = null
                    aiFirmwareLocalVerifiedAt = null
                    aiFirmwareLocalNunchuk = null
                    mr20DefaultSettingsReadState = DeviceReadState.Loading
                    defaultSettingsBusy = false
                    renderRecordingMode()
                    renderDeviceUpdate()
                    renderBasicInformation()
                    // With no device the menu collapses (false); otherwise its expanded state is
                    // read per MAC from the cache.
                    userActiveDeviceMenuExpanded =
                        mac?.let { DeviceSecureCache.getUserActiveDeviceMenuExpanded(this@DeviceSettingsActivity, it) } ?: false
                    renderDeviceFeatures()
                    val safeRestoredMode = mac?.let { DeviceSecureCache.getSafeRestoredMr20DeviceMode(this@DeviceSettingsActivity, it) }
                    // Receives null when no device is active, because safeRestoredMode is then
                    // null.
                    binding.proMode.setOfflineMode(safeRestoredMode)
                }
            }
        }
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                // Collects with no action, so the flow stays collected while STARTED and its
                // values are discarded.
                bleDeviceManager.deviceDefaultToken.collect()
            }
        }
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                bleDeviceManager.mr20RecordingModeStaleBanner.collect { mac ->
                    if (mac == null) pendingMr20OtaCommand = null
                    renderMr20RecordingModeStaleBanner()
                }
            }
        }
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                bleDeviceManager.mr20DeviceMode.collect { event ->
                    val mode = (event as? DeviceSessionNotification.Data)
                        ?.value
                        ?.takeIf { result ->
                            result.mac == bleDeviceManager
                                .activeDeviceRef
                                .value
                                ?.normalizedMac
                        }?.value
                    if (mode != null) pendingModeSwitch = null
                    binding.mr20ModePreview.snapToConfirmedMode(mode)
                    renderRecordingMode()
                }
            }
        }
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                bleDeviceManager.mr20OtaProgress.collect { progress ->
                    handleMr20OtaProgress(progress)
                    renderDeviceUpdate()
                }
            }
        }
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                bleDeviceManager.otaProgress.collect { progress ->
                    aiAssistantOtaProgress = progress
                    handleAiAssistantOtaProgress(progress)
                    renderDeviceUpdate()
                }
            }
        }
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                bleDeviceManager.batteryPercentage.collect { percentage: Int? ->
                    if (percentage != null) lastObservedBatteryArrivedAt = System.currentTimeMillis()
                    mr20BatteryPercentage = percentage
                    binding.mr20ModePreview.setBatteryPercentage(percentage)
                }
            }
        }
