/*
 * Holds one content item read by Gson, with each property bound to its snake_case JSON key. The
 * class is also Java Serializable, so it can be passed around as a serialized object.
 */
package com.bravavio.aiows.android.common.network.bean

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class Payload(

    @SerializedName("content")
    var content: String? = null,
    @SerializedName("category")
    var category: String? = null,
    @SerializedName("info")
    var info: InfoData,
    @SerializedName("temp")
    var temp: TempData? = null,
    @SerializedName("links")
    var links: LinksData? = null,
    @SerializedName("transcript_segments")
    var transcriptSegments: List<TranscriptSegment>? = null,
    @SerializedName("markdown")
    var markdown: String? = null,
    @SerializedName("custom")
    var custom: CustomInfo? = null,
) : Serializable {
    // 内存态字段，不参与序列化
    @Transient
    var hasDevelopedCloudContent: Boolean = false
}
