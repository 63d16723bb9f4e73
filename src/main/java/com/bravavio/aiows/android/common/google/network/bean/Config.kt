/*
 * Recognition settings: encoding, sample rate and language must be given, while alternative
 * languages and model may be left null.
 */
package com.bravavio.aiows.android.common.google.network.bean

import com.google.gson.annotations.SerializedName

data class Config(
    val encoding: String,
    val sampleRateHertz: Int,
    val languageCode: String,
    @SerializedName("alternativeLanguageCodes")
    val alternativeLanguageCodes: List<String>? = null,
    val model: String? = null
)
