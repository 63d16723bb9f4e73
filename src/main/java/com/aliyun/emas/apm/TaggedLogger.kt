/*
 * Implements Logger by forwarding each level call to an InternalLogger created with this tag, and
 * derives child loggers whose tags chain onto it. The companion holds one process-wide flag: once
 * setLogLevel fixes the level explicitly, later logWithLevel calls no longer switch it.
 */
package com.aliyun.emas.apm

import android.text.TextUtils
import android.util.Log
import com.aliyun.emas.apm.logger.Logger

internal class TaggedLogger(
    private val tag: String
) : Logger {

    private val internalLogger = InternalLogger("$tag")

    companion object LoggerConfig {

        // Shared by every TaggedLogger; false until setLogLevel runs, after which logWithLevel
        // returns without effect.
        private var disabled = false

        /**
         * Stops [logWithLevel] from changing the log level.
         */
        internal fun setDisabled(disabled: Boolean) {
            LoggerConfig.disabled = disabled
        }

        /**
         * 全局设置日志等级。
         */
        fun setLogLevel(logLevel: Int) {
            // The level is applied before the flag is set, so the explicit value is what stays in
            // force.
            InternalLogger.setLogLevel(logLevel)
            setDisabled(true)
        }
    }

    /**
     * Chooses VERBOSE for debug and INFO otherwise. It applies globally through InternalLogger,
     * not just to this instance.
     */
    fun logWithLevel(isDebug: Boolean) {
        if (LoggerConfig.disabled) {
            return
        }
        if (isDebug) {
            InternalLogger.setLogLevel(Log.VERBOSE)
        } else {
            InternalLogger.setLogLevel(Log.INFO)
        }
    }

    override fun getLogger(tag: String): Logger {
        // An empty tag returns this same instance rather than a new logger.
        if (TextUtils.isEmpty(tag)) {
            return this
        }
        // Joins the tags with a hyphen: parent "apm" and child "net" give "apm-net".
        return TaggedLogger("${this.tag}-$tag")
    }

    override fun v(msg: String) {
        internalLogger.verbose(msg)
    }

    override fun v(msg: String, e: Throwable?) {
        internalLogger.verbose(msg, e)
    }

    override fun d(msg: String) {
        internalLogger.debug(msg)
    }

    override fun i(msg: String) {
        internalLogger.info(msg)
    }

    override fun w(msg: String) {
        internalLogger.warn(msg)
    }
    override fun e(msg: String) {
        internalLogger.error(msg)
    }

    override fun d(msg: String, e: Throwable?) {
        internalLogger.debug(msg, e)
    }

    override fun w(msg: String, e: Throwable?) {
        internalLogger.warn(msg, e)
    }

    override fun e(msg: String, e: Throwable?) {
        internalLogger.error(msg, e)
    }

    override fun i(msg: String, e: Throwable?) {
        internalLogger.info(msg, e)
    }
}
