/*
 * Loads and activates device benefits through the API. Each envelope is unwrapped only when it
 * reports success and passes DeviceBenefitsPolicy.valid; otherwise the Single errors. A shared
 * revision counter is bumped by invalidate and pushed to invalidations, which lets
 * confirmActivated tell whether another change happened while its reload was in flight.
 */
package com.bravavio.aiows.android.subscription.device

import com.bravavio.aiows.android.common.network.ApiClient
import com.bravavio.aiows.android.common.network.bean.DeviceBenefitActivateRequest
import com.bravavio.aiows.android.common.network.bean.DeviceBenefitsEnvelope
import com.bravavio.aiows.android.common.network.bean.DeviceBenefitsResponse
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.subjects.PublishSubject
import io.reactivex.rxjava3.subjects.Subject
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.rx3.await

object DeviceBenefitsRepository {
  private val epoch = AtomicLong()
  /**
   * The subject is serialized so invalidate may be called from several threads. Subscribers only
   * receive revisions emitted after they subscribe.
   */
  private val changes: Subject<Long> = PublishSubject.create<Long>().toSerialized()
  val invalidations: Observable<Long> = changes.hide()

  val revision: Long
    get() = epoch.get()

  fun invalidate() {
    changes.onNext(epoch.incrementAndGet())
  }

  fun load(): Single<DeviceBenefitsResponse> {
    return ApiClient.getApiService().getDeviceBenefits().map(::unwrap)
  }

  fun activate(deviceId: Int): Single<DeviceBenefitsResponse> {
    return ApiClient.getApiService()
      .activateDeviceBenefit(DeviceBenefitActivateRequest(deviceId))
      .map(::unwrap)
  }

  /**
   * After an activation: reloads the benefits and, once [activatedDeviceId] shows as active and no
   * other change came after [snapshot], publishes the change to [invalidations] and runs [reflect].
   * A failed reload leaves both undone.
   */
  suspend fun confirmActivated(snapshot: Long, activatedDeviceId: Int, reflect: () -> Unit) {
    val data = runCatching { load().await() }.getOrNull() ?: return
    // Unlike activeFor, this checks only the status, not the start or expiry dates.
    val active = data.items.orEmpty().any { it.deviceId == activatedDeviceId && it.status == "active" }
    if (active && revision == snapshot) {
      invalidate()
      reflect()
    }
  }

  private fun unwrap(envelope: DeviceBenefitsEnvelope): DeviceBenefitsResponse {
    val data = envelope.data
    // A failed check throws IllegalStateException inside map, which errors the returned Single.
    check(envelope.success && data != null && DeviceBenefitsPolicy.valid(data)) {
      "Device membership response unavailable"
    }
    return data
  }
}
