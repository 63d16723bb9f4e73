/*
 * Holds one firmware release record read by Gson from snake_case JSON keys via @SerializedName,
 * and is Parcelable so it can travel through Android bundles; it nests a FirmwareSourceMatch for
 * the mcu/wifi pairing.
 */
package com.bravavio.aiows.android.common.network.bean

import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import kotlinx.parcelize.Parcelize

@Parcelize
data class FirmwareLatest(
    val version: String = "",
    @SerializedName("version_seq") val versionSeq: Long = 0,
    /** 是否允许同版本重刷 */
    @SerializedName("allow_same_version_reflash") val allowSameVersionReflash: Boolean = false,
    val url: String = "",
    val size: Long? = null,
    val md5: String? = null,
    @SerializedName("force_update") val forceUpdate: Boolean = false,
    @SerializedName("release_title") val releaseTitle: String? = null,
    @SerializedName("release_notes") val releaseNotes: String? = null,
    /** 固件所属组件 */
    val component: String? = null,
    /** 升级走的协议/profile */
    @SerializedName("ota_profile") val otaProfile: String? = null,
    @SerializedName("len_width") val lenWidth: Int? = null,
    /** 设备型号 */
    @SerializedName("device_type") val deviceType: String? = null,
    /** 对应的 mcu / wifi 组合 */
    @SerializedName("source_match") val sourceMatch: FirmwareSourceMatch? = null,
    val sha256: String? = null,
) : Parcelable
