/*
 * Registers a LagTransform for the "lag" rule and fetches the rule asynchronously. Only when the
 * result is an enabled LagRule does it create a LagMonitor and install it as the main looper's
 * message printer. A handler supplied before then is kept and passed on when the monitor is
 * created; later handlers go straight to the monitor. Both paths lock the controller, so no
 * handler set in between is lost.
 */
package com.aliyun.emas.apm.crash.lag

import android.os.Looper
import com.aliyun.emas.apm.crash.internal.Logger
import com.aliyun.emas.apm.crash.internal.lag.CrashAnalysisLagHandler
import com.aliyun.emas.apm.settings.SettingProvider

internal class LagMonitorController {
    private var monitor: LagMonitor? = null
    private var handler: CrashAnalysisLagHandler? = null

    fun subscribe(settingProvider: SettingProvider) {
        settingProvider.setTransform("lag", LagTransform())
        settingProvider.getEventRuleAsync("lag")
            .addOnSuccessListener { data ->
                if (data is LagRule && data.isLagEnabled()) {
                    Logger.getLogger().d("enable lag monitor")
                    val lagMonitor = LagMonitor(StackSampler())
                    synchronized(this@LagMonitorController) {
                        monitor = lagMonitor
                        lagMonitor.setLagRule(data)
                        lagMonitor.setHandler(handler)
                    }
                    // setMessageLogging replaces any printer previously installed on the main
                    // looper.
                    Looper.getMainLooper().setMessageLogging(lagMonitor)
                } else {
                    Logger.getLogger().d("lag monitor is disable")
                }
            }
    }

    /**
     * Shares the controller lock with the success listener, keeping handler and monitor
     * consistent.
     */
    @Synchronized
    fun setHandler(handler: CrashAnalysisLagHandler?) {
        this.handler = handler
        this.monitor?.setHandler(handler)
    }
}
