/*
 * Tracks how many Wi-Fi rebuilds and BLE fallbacks one import has spent, and decides which
 * recovery step is allowed next. The ledger is immutable: each consume method checks the requested
 * step against the matching next-step query and returns an updated copy, or null when the step is
 * not allowed. A null policyVersion selects the simple rebuild-then-fallback rules in next and
 * consume. Versions 2 to 4 route through nextFor and consumeFor, which look at the task's current
 * file. Versions 3 and 4 also allow Wi-Fi boosts through consumeBleDataBoostFor after the BLE
 * fallback is spent.
 */
package com.bravavio.aiows.android.box.filesync

/** Per-import Wi-Fi recovery ledger for MR20 transfers. */
data class Mr20WifiRecoveryBudget(
    val wifiRebuildsUsed: Int = 0,
    val bleFallbacksUsed: Int = 0,
    val wifiRebuildSkipped: Boolean = false,
    val policyVersion: Int? = null,
    val extraWifiRebuildsUsed: Int = 0,
    val spentWifiFileKeys: List<String> = emptyList(),
    val hotspotStallRebuildFileKey: String? = null,
) {
    /**
     * Every copy passes through these checks, so any transition that would break them throws
     * instead of returning a ledger.
     */
    init {
        // A hotspot stall key may only be set under version 3 or 4, and it must not be blank.
        require(hotspotStallRebuildFileKey == null ||
            (isBleDataSeeded() && hotspotStallRebuildFileKey.isNotBlank()))
        if (isBleDataSeeded()) {
            // Under versions 3 and 4, a Wi-Fi rebuild is only counted once the BLE fallback has
            // been spent, and a skip is never recorded.
            require(wifiRebuildsUsed in 0..1 && bleFallbacksUsed in 0..1 &&
                wifiRebuildsUsed <= bleFallbacksUsed && !wifiRebuildSkipped)
        } else require(valid(wifiRebuildsUsed, bleFallbacksUsed, wifiRebuildSkipped))
        // spentWifiFileKeys must hold exactly one distinct, non-blank key per counted rebuild; for
        // example, wifiRebuildsUsed 1 and extraWifiRebuildsUsed 1 require two keys.
        require(
            if (policyVersion == null) extraWifiRebuildsUsed == 0 && spentWifiFileKeys.isEmpty()
            else policyVersion in setOf(
                CROSS_FILE_POLICY_VERSION, BLE_DATA_POLICY_VERSION, PROGRESS_POLICY_VERSION,
            ) && (
                if (isProgressBounded()) extraWifiRebuildsUsed in 0 until MAX_SPENT_SOURCE_KEYS &&
                    (wifiRebuildsUsed == 1 || extraWifiRebuildsUsed == 0)
                else extraWifiRebuildsUsed in 0..1 && extraWifiRebuildsUsed <= wifiRebuildsUsed
            ) && spentWifiFileKeys.size == totalWifiRebuildsUsed &&
                spentWifiFileKeys.all(String::isNotBlank) &&
                spentWifiFileKeys.distinct() == spentWifiFileKeys,
        )
    }

    val stickyBle: Boolean get() = bleFallbacksUsed == 1
    val totalWifiRebuildsUsed: Int get() = wifiRebuildsUsed + extraWifiRebuildsUsed

    /**
     * Under the simple rules the order is rebuild, then fallback, then nothing: (0,0) gives
     * WIFI_REBUILD, (1,0) gives BLE_FALLBACK, and a spent fallback gives null.
     */
    val next: Mr20WifiRecoveryStep?
        get() = when {
            isBleDataSeeded() -> Mr20WifiRecoveryStep.BLE_FALLBACK
            stickyBle -> null
            wifiRebuildsUsed == 0 -> Mr20WifiRecoveryStep.WIFI_REBUILD
            else -> Mr20WifiRecoveryStep.BLE_FALLBACK
        }

    fun isProgressBounded(): Boolean = policyVersion == PROGRESS_POLICY_VERSION
    /**
     * Version 4 counts as seeded as well as progress-bounded, so every seeded rule also applies to
     * it.
     */
    fun isBleDataSeeded(): Boolean = policyVersion in setOf(BLE_DATA_POLICY_VERSION, PROGRESS_POLICY_VERSION)

    fun nextFor(
        task: ImportTask,
        extraWifiSourceVerified: Boolean = false,
        verifiedHotspotStall: Boolean = false,
    ): Mr20WifiRecoveryStep? {
        if (policyVersion == null) return next
        // Under version 3 or 4, a rebuild is offered only for a verified hotspot stall, and only
        // once, while the hotspot stall key is still null.
        if (isBleDataSeeded()) {
            val current = task.currentFile ?: return null
            // A missing current file, or one whose state is not resumable, gives no step at all.
            if (current.state?.isResumable() != true) return null
            return when {
                !verifiedHotspotStall -> Mr20WifiRecoveryStep.BLE_FALLBACK
                hotspotStallRebuildFileKey != null -> Mr20WifiRecoveryStep.BLE_FALLBACK
                else -> Mr20WifiRecoveryStep.WIFI_REBUILD
            }
        }
        if (stickyBle) return null
        val file = task.currentFile ?: return null
        if (file.state?.isResumable() != true) return null
        val key = file.key(task.deviceMac)
        // Under version 2 the first rebuild is free. A second needs a verified source, a current
        // file not already spent, and every spent file DONE; for example, spent ["a"] with "a"
        // DONE and current "b" gives WIFI_REBUILD.
        return when {
            totalWifiRebuildsUsed == 0 -> Mr20WifiRecoveryStep.WIFI_REBUILD
            totalWifiRebuildsUsed == 1 && extraWifiSourceVerified &&
                key !in spentWifiFileKeys && (
                    spentWifiFileKeys.isEmpty() || spentWifiFileKeys.all { source ->
                        task.fileByKey(source)?.state == ImportFileState.DONE
                    }
                ) -> Mr20WifiRecoveryStep.WIFI_REBUILD
            else -> Mr20WifiRecoveryStep.BLE_FALLBACK
        }
    }

    /**
     * True for the file that holds the stall rebuild. Otherwise it needs one or two counted
     * rebuilds and no spent fallback, and outside the simple rules the file must be the most
     * recent one spent.
     */
    fun hasWifiReservationFor(fileKey: String): Boolean =
        hotspotStallRebuildFileKey == fileKey ||
            (!stickyBle && totalWifiRebuildsUsed in 1..2 &&
                (policyVersion == null || spentWifiFileKeys.lastOrNull() == fileKey))

    fun consumeFor(
        task: ImportTask,
        step: Mr20WifiRecoveryStep,
        skipWifiRebuild: Boolean = false,
        extraWifiSourceVerified: Boolean = false,
        verifiedHotspotStall: Boolean = false,
    ): Mr20WifiRecoveryBudget? {
        if (policyVersion == null) return consume(step, skipWifiRebuild)
        if (isBleDataSeeded()) {
            // A skip is never accepted under version 3 or 4. requireNotNull below cannot fail,
            // because nextFor only returns a step when there is a current file.
            return if (skipWifiRebuild || nextFor(task, verifiedHotspotStall = verifiedHotspotStall) != step) null
            else when (step) {
                Mr20WifiRecoveryStep.WIFI_REBUILD -> copy(
                    hotspotStallRebuildFileKey = requireNotNull(task.currentFile).key(task.deviceMac),
                )
                Mr20WifiRecoveryStep.BLE_FALLBACK -> copy(bleFallbacksUsed = 1)
            }
        }
        val expected = nextFor(task, extraWifiSourceVerified) ?: return null
        return when {
            // Skipping an expected rebuild spends the fallback instead; it is marked as skipped
            // only if no rebuild was counted, which keeps valid() satisfied.
            skipWifiRebuild && step == Mr20WifiRecoveryStep.BLE_FALLBACK &&
                expected == Mr20WifiRecoveryStep.WIFI_REBUILD ->
                copy(bleFallbacksUsed = 1, wifiRebuildSkipped = wifiRebuildsUsed == 0)
            !skipWifiRebuild && expected == step -> when (step) {
                // The first rebuild sets wifiRebuildsUsed to 1, and a second sets
                // extraWifiRebuildsUsed to 1; each appends the current file key.
                Mr20WifiRecoveryStep.WIFI_REBUILD -> copy(
                    wifiRebuildsUsed = 1,
                    extraWifiRebuildsUsed = if (wifiRebuildsUsed == 1) 1 else 0,
                    spentWifiFileKeys = spentWifiFileKeys + requireNotNull(task.currentFile).key(task.deviceMac),
                )
                Mr20WifiRecoveryStep.BLE_FALLBACK -> copy(bleFallbacksUsed = 1)
            }
            else -> null
        }
    }

    fun consumeBleDataBoostFor(
        task: ImportTask,
        progress: Mr20BleDataProgress,
    ): Mr20WifiRecoveryBudget? {
        // Version 4 allows up to one boost per task file, never more than MAX_SPENT_SOURCE_KEYS;
        // version 3 allows two.
        val limit = if (isProgressBounded()) minOf(task.files.size, MAX_SPENT_SOURCE_KEYS) else 2
        if (!isBleDataSeeded() || hotspotStallRebuildFileKey != null ||
            !stickyBle || !progress.isWorthBoosting() ||
            totalWifiRebuildsUsed >= limit
        ) return null
        val file = task.currentFile ?: return null
        // The progress report must refer to the importing current file with its catalog size, and
        // that file must not have been boosted before.
        if (file.state != ImportFileState.IMPORTING ||
            file.key(task.deviceMac) != progress.fileKey ||
            file.catalogSizeBytes != progress.declaredBytes ||
            progress.fileKey in spentWifiFileKeys
        ) return null
        return when {
            // A new boost waits until every file boosted earlier is DONE. For example, at
            // wifiRebuildsUsed 1 and extra 1 with "a" and "b" DONE, a boost for "c" gives extra 2
            // and keys [a, b, c].
            spentWifiFileKeys.any { task.fileByKey(it)?.state != ImportFileState.DONE } -> null
            wifiRebuildsUsed == 0 -> copy(
                wifiRebuildsUsed = 1,
                spentWifiFileKeys = spentWifiFileKeys + progress.fileKey,
            )
            else -> copy(
                extraWifiRebuildsUsed = extraWifiRebuildsUsed + 1,
                spentWifiFileKeys = spentWifiFileKeys + progress.fileKey,
            )
        }
    }

    fun consume(
        step: Mr20WifiRecoveryStep,
        skipWifiRebuild: Boolean = false,
    ): Mr20WifiRecoveryBudget? {
        if (policyVersion != null) return null
        // Skipping the rebuild spends the BLE fallback without using a Wi-Fi rebuild.
        if (skipWifiRebuild) {
            // Under the simple rules a skip is accepted only on an untouched ledger.
            return if (step == Mr20WifiRecoveryStep.BLE_FALLBACK &&
                wifiRebuildsUsed == 0 && bleFallbacksUsed == 0 && !wifiRebuildSkipped
            ) copy(bleFallbacksUsed = 1, wifiRebuildSkipped = true) else null
        }
        if (step != next) return null
        return when (step) {
            Mr20WifiRecoveryStep.WIFI_REBUILD -> copy(wifiRebuildsUsed = 1)
            Mr20WifiRecoveryStep.BLE_FALLBACK -> copy(bleFallbacksUsed = 1)
        }
    }

    companion object {
        const val CROSS_FILE_POLICY_VERSION = 2
        const val BLE_DATA_POLICY_VERSION = 3
        const val PROGRESS_POLICY_VERSION = 4
        const val MAX_SPENT_SOURCE_KEYS = 5000
        /**
         * Checks the simple-rule counts: a skip needs (0,1), and otherwise the fallback may only
         * follow a rebuild, so (0,1) without a skip is rejected.
         */
        fun valid(wifi: Int, ble: Int, skipped: Boolean = false): Boolean =
            wifi in 0..1 && ble in 0..1 &&
                if (skipped) wifi == 0 && ble == 1 else ble == 0 || wifi == 1
    }
}
