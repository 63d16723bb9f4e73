// Stand-in for the EMAS APM SDK entry points (com.aliyun.emas.apm.Apm, ApmOptions): the SDK's core
// (ApmContext, component container, report collection server) cannot be had here. It holds only the
// members the app calls; start() accepts the options and nothing is collected or sent.
package com.aliyun.emas.apm

import android.app.Application
import com.aliyun.emas.apm.lifecycle.AppLifecycleSubject

object Apm {
    @Volatile private var options: ApmOptions? = null
    @Volatile private var userId: String? = null

    @JvmStatic
    fun preStart(options: ApmOptions) {
        this.options = options
        ApmContext.getInstance().setOptions(options)
        options.application?.registerActivityLifecycleCallbacks(AppLifecycleSubject.getInstance())
    }

    /** True once options were given through [preStart]. */
    @JvmStatic
    fun start(): Boolean = options != null

    @JvmStatic
    fun setUserId(userId: String?) {
        this.userId = userId
        UserAccount.INSTANCE.userId = userId
    }
}

class ApmOptions private constructor(
    val application: Application?,
    val appKey: String?,
    val appSecret: String?,
    val appRsaSecret: String?,
    val components: List<Class<*>>,
    val productOptions: List<ApmProductOptions>,
) {
    /** No distribution channel is configured by the app. */
    val channel: String? = null

    /** Reports go to the production gateway unless a run names another origin. */
    fun isOnline(): Boolean = true

    class Builder {
        private var application: Application? = null
        private var appKey: String? = null
        private var appSecret: String? = null
        private var appRsaSecret: String? = null
        private val components = mutableListOf<Class<*>>()
        private val productOptions = mutableListOf<ApmProductOptions>()

        fun setApplication(application: Application) = apply { this.application = application }
        fun setAppKey(appKey: String) = apply { this.appKey = appKey }
        fun setAppSecret(appSecret: String) = apply { this.appSecret = appSecret }
        fun setAppRsaSecret(appRsaSecret: String) = apply { this.appRsaSecret = appRsaSecret }
        fun addComponent(component: Class<*>) = apply { components += component }
        fun addProductOptions(options: ApmProductOptions) = apply { productOptions += options }
        fun build() = ApmOptions(application, appKey, appSecret, appRsaSecret, components.toList(), productOptions.toList())
    }
}
