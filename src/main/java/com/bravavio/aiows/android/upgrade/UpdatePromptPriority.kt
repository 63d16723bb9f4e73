/*
 * Tracks pending checks and prompts as tokens from one shared counter, issued by beginCheck or
 * reservePrompt and dropped by finishCheck or releasePrompt.
 */
package com.bravavio.aiows.android.upgrade

internal class UpdatePromptPriority {
    private var sequence = 0L
    private val checks = mutableSetOf<Long>()
    private val prompts = mutableSetOf<Long>()
    var initialCheckSettled = false
        private set

    val isChecking: Boolean
        get() = checks.isNotEmpty()

    /**
     * Blocks until some issued check has finished, then only while any check or prompt token is
     * still held.
     */
    val blocksFirmware: Boolean
        get() = !initialCheckSettled || checks.isNotEmpty() || prompts.isNotEmpty()

    fun beginCheck(): Long = (++sequence).also { checks += it }

    fun finishCheck(token: Long) {
        if (checks.remove(token)) initialCheckSettled = true
    }

    fun reservePrompt(): Long = (++sequence).also { prompts += it }

    fun releasePrompt(token: Long) {
        prompts -= token
    }
}
