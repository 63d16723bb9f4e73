/*
 * Turns an import task's phase, connection state and transport into a plain description of the
 * summary card. The card description covers layout, accent colour, whether the file list shows,
 * and up to three action capsules. of() tries its cases in a fixed order. First comes
 * stop-reconciling when the card's stop check state is known. Next is the mr20Task path, which
 * calls of() again with that flag off and then narrows the actions. Then come the disconnected
 * fallback, the Wi-Fi-exit reconnect case, and finally a table keyed by phase. fileStatus() works
 * on its own and maps each file's stored state onto the state its row shows.
 */
package com.bravavio.aiows.android.box.filesync

/**
 * 导入任务屏幕语义的纯建模，不依赖 Compose：布局、强调色、动作胶囊与文件行状态。
 */
object ImportTaskScreenSpec {

    /** 传输信号折叠后的屏幕可见状态。 */
    enum class TransportUiState {
        /** 蓝牙传输中。 */
        BLE,

        /** Wi-Fi 会话。 */
        WIFI_SESSION,

        /** Wi-Fi 回落到蓝牙传输。 */
        WIFI_FALLBACK_BLE,

        /** Wi-Fi 失败后仍可改用蓝牙重试。 */
        WIFI_FAILED_CAN_RETRY_BLE,
        /**
         * isBluetoothTransfer is true only for BLE and WIFI_FALLBACK_BLE. WIFI_SESSION and
         * WIFI_FAILED_CAN_RETRY_BLE count as not Bluetooth, and the mr20Task branch of of() uses
         * that to strip capsules while running.
         */
        ;

        /** 当前是否经蓝牙传输。 */
        val isBluetoothTransfer: Boolean
            get() = this == BLE || this == WIFI_FALLBACK_BLE
    }

    /** 摘要卡布局。 */
    enum class Layout { PROGRESS, STATIC }

    /** 摘要卡强调色。 */
    enum class Accent { BLUE, AMBER, RED, GREEN, NEUTRAL }

    /** 一颗动作胶囊的语义。 */
    enum class Action {
        /** 开启 Wi-Fi 直传。 */
        WIFI_BOOST,

        /** Wi-Fi 失败后经蓝牙重试。 */
        RETRY_OVER_BLE,

        /** 暂停任务。 */
        PAUSE,

        /** 中止整个任务。 */
        STOP,

        /** 重试未完成的停止。 */
        RETRY_STOP,

        /** 静止中调和后继续。 */
        RECONCILE_CONTINUE,

        /** 稍后处理，不结束任务。 */
        LATER,

        /** 重试未完成的文件。 */
        RETRY_UNFINISHED,

        /** 结束任务。 */
        FINISH,

        /** 重新连接设备。 */
        RECONNECT,

        /** 前往设置。 */
        OPEN_SETTINGS,

        /** 协调中，无推进按钮。 */
        RECONCILING_BUSY,

        /** 刷新并复核。 */
        REFRESH_AND_REVIEW,

        /** 跳过复核，继续其它。 */
        CONTINUE_OTHERS,
    }

    /** 文件行可见状态是调和后的投影，不是直接镜像底层 stage。 */
    enum class FileStatus { WAITING, IMPORTING, PAUSED, DONE, FAILED, OUTCOME_UNKNOWN }

    /**
     * A null capsule slot hides that capsule, and COMPLETED leaves all three null. The mr20Task
     * branch of of() reshapes the inner result with copy() instead of building a new Spec.
     */
    data class Spec(
        val layout: Layout,
        val accent: Accent,
        val showFileList: Boolean,
        /** 主胶囊，null = 不展示。 */
        val primary: Action?,
        /** 次胶囊，null = 不展示。 */
        val secondary: Action?,
        /** 危险胶囊，null = 不展示。 */
        val danger: Action?,
    )

    /**
     * 按 phase、连接状态与传输状态产出摘要卡配置。
     *
     * 未连接时（设置、完成、停止调和态除外）仅保留重连、稍后 / 结束与中止。
     * MR20 任务沿用常规配置，再按阶段收窄动作。
     *
     * @param transport 当前页可见传输。
     */
    fun of(
        phase: ImportTaskPhase,
        connected: Boolean,
        transport: TransportUiState = TransportUiState.BLE,
        mr20Task: Boolean = false,
        cardStopChecking: Boolean? = null,
        cardWifiExitNeedsReconnect: Boolean = false,
        allowsWifiBoost: Boolean = true,
    ): Spec {
        /**
         * This runs before the mr20Task and disconnected branches, so a known cardStopChecking
         * always picks one of these three static cards. A null cardStopChecking falls through to
         * the later rules.
         */
        if (phase == ImportTaskPhase.STOP_RECONCILING && cardStopChecking != null) {
            // True means the stop is still being checked: the card shows a busy capsule plus Later
            // and offers no danger action.
            val reconcilingStopSpec = if (cardStopChecking) {
                Spec(
                    layout = Layout.STATIC,
                    accent = Accent.BLUE,
                    showFileList = true,
                    primary = Action.RECONCILING_BUSY,
                    secondary = Action.LATER,
                    danger = null,
                )
            } else if (!connected || cardWifiExitNeedsReconnect) {
                // The check is done, but the device is unreachable or leaving Wi-Fi needs a
                // reconnect, so reconnecting comes first.
                Spec(
                    layout = Layout.STATIC,
                    accent = Accent.AMBER,
                    showFileList = true,
                    primary = Action.RECONNECT,
                    secondary = Action.LATER,
                    danger = Action.STOP,
                )
            } else {
                // The device is connected and the check is done, so the card offers to retry the
                // stop that did not complete.
                Spec(
                    layout = Layout.STATIC,
                    accent = Accent.AMBER,
                    showFileList = true,
                    primary = Action.RETRY_STOP,
                    secondary = Action.LATER,
                    danger = Action.STOP,
                )
            }
            return reconcilingStopSpec
        }
        /**
         * The inner call leaves cardStopChecking null and cardWifiExitNeedsReconnect false. For
         * example, STOP_RECONCILING then reaches the busy row of the phase table, and the first
         * arm below swaps its primary to RETRY_STOP.
         */
        if (mr20Task) {
            // 非运行态按蓝牙传输取常规配置。
            val spec = of(
                phase,
                connected,
                transport = if (phase == ImportTaskPhase.RUNNING) transport else TransportUiState.BLE,
                mr20Task = false,
                allowsWifiBoost = allowsWifiBoost,
            )
            // This checks the inner spec. Connected PARTIAL_DONE has secondary FINISH, which
            // becomes LATER with STOP as danger. NEEDS_REVIEW has FINISH in the danger slot, which
            // becomes STOP while CONTINUE_OTHERS stays.
            val hasFinish = spec.secondary == Action.FINISH || spec.danger == Action.FINISH
            // The first matching arm wins, so the stop-reconciling, recording and Wi-Fi running
            // rules all take precedence over the FINISH rewrite.
            return when {
                phase == ImportTaskPhase.STOP_RECONCILING -> spec.copy(primary = Action.RETRY_STOP)
                // For connected PAUSED_RECORDING the inner spec already has no primary. Clearing
                // Later and Stop leaves the card with no capsules at all.
                phase == ImportTaskPhase.PAUSED_RECORDING && connected -> spec.copy(secondary = null, danger = null)
                // This covers running over WIFI_SESSION or WIFI_FAILED_CAN_RETRY_BLE. Even
                // RETRY_OVER_BLE is removed, so only the danger STOP remains.
                connected && phase == ImportTaskPhase.RUNNING && !transport.isBluetoothTransfer ->
                    spec.copy(primary = null, secondary = null)
                hasFinish -> spec.copy(
                    secondary = if (spec.secondary == Action.FINISH) Action.LATER else spec.secondary,
                    danger = Action.STOP,
                )
                else -> spec
            }
        }
        // 未连接：仅保留重连、稍后 / 结束，以及阶段允许时的中止。
        if (!connected &&
            phase != ImportTaskPhase.SETTINGS_REQUIRED &&
            phase != ImportTaskPhase.COMPLETED &&
            phase != ImportTaskPhase.STOP_RECONCILING
        ) {
            // Terminal phases offer Finish instead of Later and never get a danger capsule.
            val terminal = phase == ImportTaskPhase.PAUSED_EXHAUSTED || phase == ImportTaskPhase.PARTIAL_DONE
            // Every phase that reaches this point gets the same red static card with Reconnect as
            // primary, whatever its transport.
            return Spec(
                layout = Layout.STATIC,
                accent = Accent.RED,
                showFileList = true,
                primary = Action.RECONNECT,
                secondary = if (terminal) Action.FINISH else Action.LATER,
                danger = if (!terminal && ImportTaskPhaseGraph.allows(phase, ImportTaskPhase.STOP_RECONCILING)) {
                    Action.STOP
                } else {
                    null
                },
            )
        }
        /**
         * Because this comes after the disconnected branch, it only applies while connected.
         * Without the flag, PAUSED_AWAITING_USER falls to the table and gets RECONCILE_CONTINUE.
         */
        if (cardWifiExitNeedsReconnect && phase == ImportTaskPhase.PAUSED_AWAITING_USER) {
            return Spec(
                layout = Layout.STATIC,
                accent = Accent.AMBER,
                showFileList = true,
                primary = Action.RECONNECT,
                secondary = Action.LATER,
                danger = Action.STOP,
            )
        }
        /**
         * This when has no else branch, so it must cover every phase, and a new phase needs its
         * own branch here.
         */
        return when (phase) {
            ImportTaskPhase.PAUSED_EXHAUSTED,
            ImportTaskPhase.PARTIAL_DONE,
            -> Spec(
                layout = Layout.PROGRESS,
                accent = Accent.AMBER,
                showFileList = true,
                primary = when (transport) {
                    // Transports that run over Bluetooth offer to retry the unfinished files.
                    TransportUiState.BLE,
                    TransportUiState.WIFI_FALLBACK_BLE,
                    -> Action.RETRY_UNFINISHED
                    // During an active Wi-Fi session the primary capsule is hidden, leaving only
                    // Finish.
                    TransportUiState.WIFI_SESSION -> null
                    // After a Wi-Fi failure the primary capsule retries over BLE instead of
                    // retrying the unfinished files.
                    TransportUiState.WIFI_FAILED_CAN_RETRY_BLE -> Action.RETRY_OVER_BLE
                },
                secondary = Action.FINISH,
                danger = null,
            )
            // A user pause is static, so file rows still marked IMPORTING show as PAUSED here.
            ImportTaskPhase.PAUSED_USER -> Spec(
                layout = Layout.STATIC,
                accent = Accent.AMBER,
                showFileList = true,
                primary = Action.RECONCILE_CONTINUE,
                secondary = Action.LATER,
                danger = Action.STOP,
            )
            // A recording pause gets a neutral accent and has no primary action, so the user can
            // only defer or stop.
            ImportTaskPhase.PAUSED_RECORDING -> Spec(
                layout = Layout.STATIC,
                accent = Accent.NEUTRAL,
                showFileList = true,
                primary = null,
                secondary = Action.LATER,
                danger = Action.STOP,
            )
            // Unlike PAUSED_USER, this card has no Later capsule.
            ImportTaskPhase.PAUSED_AWAITING_USER -> Spec(
                layout = Layout.STATIC,
                accent = Accent.AMBER,
                showFileList = true,
                primary = Action.RECONCILE_CONTINUE,
                secondary = null,
                danger = Action.STOP,
            )
            // RECONCILING and STOP_RECONCILING share this busy card. STOP_RECONCILING only reaches
            // it when cardStopChecking is null.
            ImportTaskPhase.RECONCILING -> Spec(
                layout = Layout.STATIC,
                accent = Accent.BLUE,
                showFileList = true,
                primary = Action.RECONCILING_BUSY,
                secondary = Action.LATER,
                danger = null,
            )
            ImportTaskPhase.STOP_RECONCILING -> Spec(
                layout = Layout.STATIC,
                accent = Accent.BLUE,
                showFileList = true,
                primary = Action.RECONCILING_BUSY,
                secondary = Action.LATER,
                danger = null,
            )
            // Here Finish takes the danger slot instead of Stop.
            ImportTaskPhase.NEEDS_REVIEW -> Spec(
                layout = Layout.STATIC,
                accent = Accent.AMBER,
                showFileList = true,
                primary = Action.REFRESH_AND_REVIEW,
                secondary = Action.CONTINUE_OTHERS,
                danger = Action.FINISH,
            )
            // The same cardWifiExitNeedsReconnect flag that fully replaces the
            // PAUSED_AWAITING_USER card only swaps the primary capsule here.
            ImportTaskPhase.INTERRUPTED -> Spec(
                layout = Layout.STATIC,
                accent = Accent.RED,
                showFileList = true,
                primary = if (cardWifiExitNeedsReconnect) Action.RECONNECT else Action.RECONCILE_CONTINUE,
                secondary = Action.LATER,
                danger = Action.STOP,
            )
            ImportTaskPhase.SETTINGS_REQUIRED -> Spec(
                layout = Layout.STATIC,
                accent = Accent.AMBER,
                showFileList = true,
                primary = Action.OPEN_SETTINGS,
                secondary = Action.LATER,
                danger = Action.STOP,
            )
            ImportTaskPhase.RUNNING -> Spec(
                layout = Layout.PROGRESS,
                accent = Accent.BLUE,
                showFileList = true,
                primary = when (transport) {
                    TransportUiState.BLE,
                    TransportUiState.WIFI_FALLBACK_BLE,
                    -> allowsWifiBoost.takeIf { it }?.let { Action.WIFI_BOOST }
                    TransportUiState.WIFI_SESSION -> null
                    // While running, a failed Wi-Fi attempt offers retry over BLE in place of the
                    // boost capsule.
                    TransportUiState.WIFI_FAILED_CAN_RETRY_BLE -> Action.RETRY_OVER_BLE
                },
                secondary = Action.PAUSE,
                danger = Action.STOP,
            )
            // This row is only reachable when connected, or via the disconnected exception for
            // COMPLETED. Either way the card has no actions.
            ImportTaskPhase.COMPLETED -> Spec(
                layout = Layout.STATIC,
                accent = Accent.GREEN,
                showFileList = true,
                primary = null,
                secondary = null,
                danger = null,
            )
        }
    }

    /** 文件行可见状态。等待 / 终态在所有布局都一致；暂停是瞬时导入文件的投影。 */
    fun fileStatus(phase: ImportTaskPhase, state: ImportFileState): FileStatus = when (state) {
        ImportFileState.WAITING -> FileStatus.WAITING
        // An importing file is shown as PAUSED whenever phase.isStatic(); every other state maps
        // to its own value whatever the phase.
        ImportFileState.IMPORTING ->
            if (phase.isStatic()) {
                FileStatus.PAUSED
            } else {
                FileStatus.IMPORTING
            }
        ImportFileState.DONE -> FileStatus.DONE
        ImportFileState.FAILED -> FileStatus.FAILED
        ImportFileState.OUTCOME_UNKNOWN -> FileStatus.OUTCOME_UNKNOWN
    }
}
