/*
 * Exposes lag monitoring as a CrashAnalysisLagComponent by wrapping a LagMonitorController.
 * Construction subscribes the controller to lag settings at once, and a handler can be set before
 * or after the rule arrives.
 */
package com.aliyun.emas.apm.crash.lag

import com.aliyun.emas.apm.crash.internal.lag.CrashAnalysisLagComponent
import com.aliyun.emas.apm.crash.internal.lag.CrashAnalysisLagHandler
import com.aliyun.emas.apm.settings.SettingProvider

internal class LagComponentImpl :CrashAnalysisLagComponent {

    companion object LagComponentCompanion{
        fun create(settingProvider: SettingProvider):LagComponentImpl{
            return LagComponentImpl(settingProvider)
        }
    }

    /**
     * Property initializers run before the secondary constructor body, so the controller already
     * exists when start() is called there.
     */
    private val controller :LagMonitorController = LagMonitorController()

    private val settingProvider:SettingProvider

    private constructor(settingProvider: SettingProvider) {
        this.settingProvider = settingProvider
        start()
    }

    private fun start(){
        controller.subscribe(settingProvider)
    }

    /**
     * The controller stores the handler, so a call made before the monitor exists is not lost.
     */
    override fun setLagHandler(crashAnalysisLagHandler: CrashAnalysisLagHandler?) {
        controller.setHandler(crashAnalysisLagHandler);
    }

}
