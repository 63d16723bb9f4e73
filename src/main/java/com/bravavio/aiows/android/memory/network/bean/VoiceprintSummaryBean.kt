package com.bravavio.aiows.android.memory.network.bean

import com.google.gson.annotations.SerializedName

/**
 * 我的声纹汇总
 */
data class VoiceprintSummaryBean(
    @SerializedName("self")
    val self: VoiceprintEntryBean? = null,

    @SerializedName("contacts")
    val contacts: List<VoiceprintEntryBean>? = null,

    /** 候选声纹 */
    @SerializedName("candidates")
    val candidates: List<VoiceprintEntryBean>? = null
)
