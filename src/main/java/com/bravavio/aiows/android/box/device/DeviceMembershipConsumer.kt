/*
 * Posts the entitlement-activated event when a device-benefits response arrives, but only if the
 * response still applies. It applies only while the page lives, the benefits revision is
 * unchanged, and the binding is still BOUND for the same user and device. The policy must also
 * report the device as active.
 */
package com.bravavio.aiows.android.box.device

import com.bravavio.aiows.android.common.eventbus.AppEvent
import com.bravavio.aiows.android.common.eventbus.EventBusUtils
import com.bravavio.aiows.android.common.network.bean.DeviceBenefitsResponse
import com.bravavio.aiows.android.subscription.device.DeviceBenefitsPolicy
import com.bravavio.aiows.android.subscription.device.DeviceBenefitsRepository

import io.reactivex.rxjava3.functions.Consumer

/**
 * 添加设备后的设备级会员响应：仅当页面仍在、权益版本未变、绑定状态仍属于同一用户与设备且已 BOUND，
 * 并且该设备权益有效时，发布权益激活事件。
 */
internal class DeviceMembershipConsumer(
    private val processor: DeviceBindingProcessor,
    private val activity: DeviceConnectActivity,
    private val revision: Long,
    private val original: DeviceBindingState,
    private val deviceId: Int?
) : Consumer<DeviceBenefitsResponse> {

    /**
     * The binding state is read fresh for the target address on each response, so a response that
     * arrives after an unbind or a user switch posts nothing. A null deviceId never matches,
     * because current.deviceId must be non-null.
     */
    override fun accept(data: DeviceBenefitsResponse) {
        val mac = activity.targetDevice.address
        val current = processor.currentState(mac)
        if (!activity.isFinishing && !activity.isDestroyed &&
            revision == DeviceBenefitsRepository.revision &&
            current != null &&
            current.userId == original.userId &&
            current.deviceId != null &&
            current.deviceId == deviceId &&
            current.phase == DeviceBindingPhase.BOUND &&
            DeviceBenefitsPolicy.activeFor(data, deviceId)
        ) {
            EventBusUtils.post(AppEvent.SubscriptionEntitlementActivatedEvent)
        }
    }
}
