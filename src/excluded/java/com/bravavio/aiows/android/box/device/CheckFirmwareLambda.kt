/*
 * Runs one firmware check for a list of components against a single release context and writes the
 * outcome into the activity's shared state: candidates, checkProgress, autoCheckFailedSource,
 * checkedSource and checkedWhileConnected. Each component with a known version gets a candidate
 * from the activity and is recorded with FirmwareUpdateChecker. If the activity's current source
 * changes during the check, the partial results are dropped. The finally block clears checking and
 * re-renders on every exit. If the source changed and the run was not cancelled, it starts a new
 * check.
 */
package com.bravavio.aiows.android.box.device

import android.util.Log
import kotlin.coroutines.cancellation.CancellationException
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.box.ota.FirmwareReleaseContext
import com.bravavio.aiows.android.box.ota.FirmwareUpdateChecker

private class CheckFirmwareLambda(
    private val components: List<String>,
    private val activity: FirmwareUpgradeActivity,
    private val source: FirmwareReleaseContext,
) {
    suspend operator fun invoke() {
        var awaitingVersion = false
        var cancelled = false
        try {
            components.forEach { component ->
                if (source.version(component).isBlank()) {
                    awaitingVersion = true
                    return@forEach
                }
                val candidate = activity.checkCandidate(component, source)
                // checkCandidate suspends, so the connected source may have changed meanwhile;
                // returning here still runs finally, which restarts the check for the new source.
                if (source != activity.currentSource()) {
                    activity.checkedWhileConnected = false
                    activity.checkProgress = FirmwareCheckProgress.WAITING_FOR_VERSIONS
                    activity.candidates.clear()
                    return
                }
                if (candidate != null) activity.candidates[component] = candidate
                // Recorded even when no candidate was found, with a null version and release.
                FirmwareUpdateChecker.record(component, candidate?.latest?.version, source, candidate?.latest)
            }
            if (awaitingVersion) {
                activity.candidates.clear()
                activity.checkProgress = FirmwareCheckProgress.WAITING_FOR_VERSIONS
                activity.autoCheckFailedSource = source
                activity.showErrorMessage(activity.getString(R.string.firmware_need_version))
            } else {
                activity.autoCheckFailedSource = null
                activity.checkedWhileConnected = true
                activity.checkedSource = source
                activity.checkProgress = FirmwareCheckProgress.COMPLETE
            }
        } catch (exception: FirmwareUpgradeActivity.UnsupportedFirmwareProfileException) {
            activity.candidates.clear()
            activity.checkProgress = FirmwareCheckProgress.FAILED
            activity.autoCheckFailedSource = source
            Log.w("FirmwareUpgradeActivity", "固件元数据不受支持: ${exception.message}")
            activity.showErrorMessage(activity.getString(R.string.ota_unsupported_profile))
        } catch (exception: CancellationException) {
            // The flag keeps finally from starting a new check while this coroutine is being
            // cancelled; rethrowing lets the cancellation complete.
            cancelled = true
            throw exception
        } catch (exception: Exception) {
            activity.candidates.clear()
            activity.checkProgress = FirmwareCheckProgress.FAILED
            activity.autoCheckFailedSource = source
            Log.w("FirmwareUpgradeActivity", "固件版本检查失败: ${exception.javaClass.simpleName}", exception)
            activity.showErrorMessage(activity.getString(R.string.dd_fw_check_failed))
        } finally {
            activity.checking = false
            activity.renderVersions()
            // Restart only for a source that differs from the one just checked, and only while the
            // page is alive and its session is still valid.
            if (!cancelled && source != activity.currentSource() && !activity.isFinishing && !activity.isDestroyed) {
                if (!activity.rejectStalePage() && activity.currentPageSession() != null) {
                    activity.checkFirmware()
                }
            }
        }
    }
}
