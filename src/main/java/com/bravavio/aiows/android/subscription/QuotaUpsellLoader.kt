/*
 * Fetches subscription status on the IO scheduler and turns it into an upsell action plus a paid
 * flag. Both the success mapping and the error fallback go through resolve, so a failed fetch is
 * resolved as if there were no status.
 */
package com.bravavio.aiows.android.subscription

import android.util.Log
import com.bravavio.aiows.android.common.network.ApiClient
import com.bravavio.aiows.android.common.network.bean.SubscriptionStatusResponse
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.schedulers.Schedulers

object QuotaUpsellLoader {
    private const val TAG = "QuotaUpsell"

    /** 由平台可用性与后端状态决定动作与付费身份。 */
    fun resolve(status: SubscriptionStatusResponse?, platformAvailable: Boolean) = Resolution(
        action = QuotaUpsellPolicy.action(platformAvailable, status),
        isPaid = status != null && SubscriptionUiMapper.map(status).isPaid,
    )

    /** 实时拉取订阅状态；失败时按渠道回落入口。 */
    fun load(): Single<Resolution> {
        // Read once before the request and reused by both the success path and the error fallback.
        val platformAvailable = SubscriptionPlatformProvider.platform.isAvailable
        return ApiClient.apiService.getSubscriptionStatus()
            .subscribeOn(Schedulers.io())
            .map(QuotaUpsellResolveMapper(platformAvailable))
            .onErrorReturn { error ->
                Log.w(TAG, "订阅状态拉取失败，按渠道回落额度入口", error)
                resolve(status = null, platformAvailable = platformAvailable)
            }
    }

    data class Resolution(val action: QuotaUpsellPolicy.Action, val isPaid: Boolean)
}
