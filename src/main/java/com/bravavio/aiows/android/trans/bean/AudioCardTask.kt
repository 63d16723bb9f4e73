/*
 * Models a text card task as a sealed hierarchy whose only shown subtype, Card, carries
 * Gson-mapped speaker, content and timing fields.
 */
package com.bravavio.aiows.android.trans.bean

import com.google.gson.annotations.SerializedName

sealed class AudioCardTask {

    /**
     * Every field accepts null; the constructor defaults isFinal to false and originalSpeakerId
     * and speakerRole to null.
     */
    data class Card(
        val index: Int?,
        val speaker: String?,
        @SerializedName("speakerName") var speakerName: String?,
        var content: String?,
        @SerializedName("beginTime") var beginTime: Long?,
        var time: Long?,
        @SerializedName("isFinal") var isFinal: Boolean? = false,
        // 原始说话人 ID
        @SerializedName("originalSpeakerId") val originalSpeakerId: Int? = null,
        // 说话人角色标签
        @SerializedName("speakerRole") val speakerRole: String? = null
    ) : AudioCardTask()
}
