// Stand-in for the EMAS APM SDK's launch and page hooks (ActivityInjector, ApplicationInjector):
// the SDK's performance core cannot be had here. The hooks are called from the app's Application
// and activities and record nothing.
package com.aliyun.emas.apm.performance

import android.app.Activity

object ApplicationInjector {
    @JvmStatic fun constructorStart() = Unit
    @JvmStatic fun constructorEnd() = Unit
    @JvmStatic fun attachBaseContextStart() = Unit
    @JvmStatic fun attachBaseContextEnd() = Unit
    @JvmStatic fun onCreateStart() = Unit
    @JvmStatic fun onCreateEnd() = Unit
}

object ActivityInjector {
    @JvmStatic fun onActivityPreCreated(activity: Activity) = Unit
    @JvmStatic fun onActivityPostCreated(activity: Activity) = Unit
    @JvmStatic fun onActivityPreStarted(activity: Activity) = Unit
    @JvmStatic fun onActivityPostStarted(activity: Activity) = Unit
    @JvmStatic fun onActivityPreResumed(activity: Activity) = Unit
    @JvmStatic fun onActivityPostResumed(activity: Activity) = Unit
    @JvmStatic fun onActivityPrePaused(activity: Activity) = Unit
    @JvmStatic fun onActivityPostPaused(activity: Activity) = Unit
    @JvmStatic fun onActivityPreStopped(activity: Activity) = Unit
    @JvmStatic fun onActivityPostStopped(activity: Activity) = Unit
    @JvmStatic fun onActivityPreRestarted(activity: Activity) = Unit
    @JvmStatic fun onActivityPostRestarted(activity: Activity) = Unit
    @JvmStatic fun onActivityPreDestroyed(activity: Activity) = Unit
    @JvmStatic fun onActivityPostDestroyed(activity: Activity) = Unit
}
