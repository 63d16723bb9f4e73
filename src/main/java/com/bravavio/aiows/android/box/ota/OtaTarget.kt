package com.bravavio.aiows.android.box.ota

import androidx.annotation.StringRes
import com.ralsanix.ai.box.sdk.protocol.DeviceProtocol
import com.ralsanix.ai.box.sdk.protocol.McuMessage

/**
 * OTA 升级目标：把按家族区分的启动帧构造、版本提取与烧录信号判定收进一个策略对象。
 */
interface OtaTarget {
    /** 组件标识。 */
    val component: String

    /** OTA 配置标签。 */
    val otaProfile: String

    /** 设备类型，默认 "heraclip"。 */
    val deviceType: String get() = "heraclip"

    /** 启动帧 len 字段宽度。 */
    val lenWidth: Int

    /** 构造 MCU 版本查询帧 bytes。 */
    fun buildVersionQuery(protocol: DeviceProtocol): ByteArray

    /**
     * 构造启动请求帧 bytes。
     *
     * `formattedLen` 是调用方按 `lenWidth` 排版好的 len 字段。
     */
    fun buildStart(protocol: DeviceProtocol, formattedLen: String): ByteArray

    /** 烧录阶段向用户显示的文案资源。 */
    @get:StringRes
    val burningMessageRes: Int

    /** 从回包中提取版本。 */
    fun versionOf(msg: McuMessage): String?

    /** 对回包做烧录信号分类。 */
    fun classifyBurnSignal(msg: McuMessage): BurnSignal

    /** 烧录信号判定的结果分桶。 */
    sealed interface BurnSignal {
        /** 与烧录结果无关的回包。 */
        data object Ignore : BurnSignal

        /** 烧录完成。 */
        data object Done : BurnSignal

        /** 烧录失败。 */
        data object Failed : BurnSignal

        /** 进度回执，`messageRes` 为用户可见文案资源。 */
        data class Progress(@param:StringRes val messageRes: Int) : BurnSignal
    }
}
