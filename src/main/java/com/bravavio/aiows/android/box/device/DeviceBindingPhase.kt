package com.bravavio.aiows.android.box.device

/**
 * 真实设备写入与服务端登记核对所处的阶段。
 */
enum class DeviceBindingPhase {
    /** 绑定尚待写入真实设备。 */
    BIND_PENDING_DEVICE,

    /** 真实设备已接受绑定，服务端登记仍需补齐。 */
    BIND_PENDING_SERVER,

    /** 服务端已确认绑定。 */
    BOUND,

    /** 解绑尚待写入真实设备。 */
    UNBIND_PENDING_DEVICE,

    /** 真实设备已清空，删除服务端登记仍需补齐。 */
    UNBIND_PENDING_SERVER,

    /** 阻塞态。 */
    BLOCKED
}
