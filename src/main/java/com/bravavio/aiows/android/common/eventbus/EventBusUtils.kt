/*
 * Wraps the default EventBus instance. register checks isRegistered first, so repeated calls do
 * nothing instead of letting EventBus throw for a subscriber that is already registered; the other
 * calls pass straight through.
 */
package com.bravavio.aiows.android.common.eventbus

import org.greenrobot.eventbus.EventBus

object EventBusUtils {

    fun register(subscriber: Any) {
        if (EventBus.getDefault().isRegistered(subscriber)) {
            return
        }
        EventBus.getDefault().register(subscriber)
    }

    fun unregister(subscriber: Any) {
        EventBus.getDefault().unregister(subscriber)
    }

    fun post(event: Any) {
        EventBus.getDefault().post(event)
    }

    fun postSticky(event: Any) {
        EventBus.getDefault().postSticky(event)
    }

    fun <T> removeSticky(clazz: Class<T>) {
        EventBus.getDefault().removeStickyEvent(clazz)
    }

}
