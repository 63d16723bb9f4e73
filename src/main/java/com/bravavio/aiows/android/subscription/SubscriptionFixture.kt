package com.bravavio.aiows.android.subscription

import com.bravavio.aiows.android.common.network.bean.DeviceBenefitsResponse
import com.bravavio.aiows.android.common.network.bean.SubscriptionOverviewResponse
import com.bravavio.aiows.android.common.network.bean.SubscriptionStatusResponse

/**
 * 订阅验收夹具载体。
 *
 * 承载订阅展示状态（状态、usage/quota、档位、设备权益等）的模拟数据。
 */
data class SubscriptionFixture(
    /** mock 订阅状态。 */
    val status: SubscriptionStatusResponse?,
    /** mock usage/quota。 */
    val overview: SubscriptionOverviewResponse?,
    /** mock 可购档位加载结果（成功或失败）。 */
    val offers: Result<List<SubscriptionOffer>>,
    /** 是否把 overview 标记为过期缓存。 */
    val usageStale: Boolean = false,
    /** 设备权益。 */
    val deviceBenefits: DeviceBenefitsResponse? = null,
    /** 是否模拟设备权益请求失败。 */
    val deviceBenefitsFailed: Boolean = false,
    /** 商店国家码。 */
    val storeCountryCode: String? = null,
    /** 设备权益 fixture 名。 */
    val deviceBenefitsFixtureName: String = "device-membership",
)
