/*
 * Adapts a status envelope into a loader resolution for the Rx map step, with the platform flag
 * fixed at construction.
 */
package com.bravavio.aiows.android.subscription

import com.bravavio.aiows.android.common.network.bean.SubscriptionStatusEnvelope
import io.reactivex.rxjava3.functions.Function

internal class QuotaUpsellResolveMapper(
    private val platformAvailable: Boolean,
) : Function<SubscriptionStatusEnvelope, QuotaUpsellLoader.Resolution> {
    override fun apply(envelope: SubscriptionStatusEnvelope): QuotaUpsellLoader.Resolution =
        QuotaUpsellLoader.resolve(
            status = envelope.data.takeIf { envelope.success },
            platformAvailable = platformAvailable,
        )
}
