/*
 * Registers two components with the container: the lag component, whose factory resolves a
 * SettingProvider first, and a library version entry reported under the same "ApmCrashAnalysisLag"
 * name.
 */
package com.aliyun.emas.apm.crash.lag

import com.aliyun.emas.apm.components.Component
import com.aliyun.emas.apm.components.ComponentRegistrar
import com.aliyun.emas.apm.components.Dependency
import com.aliyun.emas.apm.crash.internal.lag.CrashAnalysisLagComponent
import com.aliyun.emas.apm.platforminfo.LibraryVersionComponent
import com.aliyun.emas.apm.settings.SettingProvider

class CrashAnalysisLagRegistrar : ComponentRegistrar {
    companion object LagRegistrarCompanion {}

    override fun getComponents(): List<Component<*>> {
        return listOf(
            Component.builder(CrashAnalysisLagComponent::class.java)
                .name("ApmCrashAnalysisLag")
                .add(Dependency.required(SettingProvider::class.java))
                .factory { container ->
                    val settingProvider: SettingProvider = container.get(SettingProvider::class.java)
                    // Creating the implementation immediately subscribes to the lag settings, so
                    // monitoring can start as soon as the container builds this component.
                    LagComponentImpl.create(settingProvider)
                }
                .build(),
            LibraryVersionComponent.create("ApmCrashAnalysisLag", "1.1.0"))

    }
}
