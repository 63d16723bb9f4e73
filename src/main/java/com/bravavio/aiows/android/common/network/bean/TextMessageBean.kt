package com.bravavio.aiows.android.common.network.bean

import com.google.gson.annotations.SerializedName

data class TextMessageBean(
  @SerializedName("type") val type: String?,
  @SerializedName("content") val content: String = "",
  @SerializedName("card_id") val cardId: String = "",
  @SerializedName("title") val title: String = "",
  @SerializedName("markdown") val markdown: String = "",
  @SerializedName("items") val items: List<TodoItem>? = null
) {
  /**
   * Known values for type, which stays a nullable String, so other values are not rejected.
   */
  companion object {
    const val TYPE_TEXT = "text"
    const val TYPE_CARD_TRANSCRIPT = "transcript"
    const val TYPE_NOTE = "note"
    const val TYPE_FACT = "fact"
    const val TYPE_TODO = "todo"
    const val TYPE_CONTACT = "contact"
  }
}
