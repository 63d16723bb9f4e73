/*
 * Stores offers as one encoded string under a single key in private SharedPreferences; save logs a
 * failed write, and load logs a failed read and returns null.
 */
package com.bravavio.aiows.android.subscription

import android.content.Context
import android.content.SharedPreferences
import android.util.Log

/**
 * 订阅档位持久化缓存：把已编码的档位存入 SharedPreferences。
 */
object SubscriptionOfferCache {
    private const val PREFS = "subscription_offer_cache"
    private const val KEY_OFFERS = "offers_v1"
    private const val TAG = "SubscriptionOfferCache"

    fun save(context: Context, offers: List<SubscriptionOffer>) {
        // A null encoding skips the write, leaving any earlier cached value in place.
        val encoded = SubscriptionOfferCacheCodec.encode(offers) ?: return
        runCatching { prefs(context).edit().putString(KEY_OFFERS, encoded).apply() }
            .onFailure { Log.w(TAG, "档位缓存写入失败", it) }
    }

    /** 读取不做过期判断；失败时返回 null。 */
    fun load(context: Context): List<SubscriptionOffer>? =
        runCatching { SubscriptionOfferCacheCodec.decode(prefs(context).getString(KEY_OFFERS, null)) }
            .onFailure { Log.w(TAG, "档位缓存读取失败", it) }
            .getOrNull()

    /**
     * Uses the application context so any caller's context reaches the same preferences file.
     */
    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
