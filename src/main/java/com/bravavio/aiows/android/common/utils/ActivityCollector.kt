package com.bravavio.aiows.android.common.utils

import android.app.Activity

/** Every open BaseActivity, in the order they were created; finishAll closes them all. */
object ActivityCollector {
    private val activities = mutableListOf<Activity>()

    @Synchronized
    fun addActivity(activity: Activity) {
        activities.add(activity)
    }

    @Synchronized
    fun removeActivity(activity: Activity) {
        activities.remove(activity)
    }

    fun finishAll() {
        val open = synchronized(this) { activities.toList().also { activities.clear() } }
        open.forEach { if (!it.isFinishing) it.finish() }
    }
}
