/*
 * Mutable, serializable holder for an entry's title, location, context, privacy flag and tags, all
 * with defaults.
 */
package com.bravavio.aiows.android.common.network.bean

import java.io.Serializable

data class CustomInfo(
    var title: String? = null,
    var location: String? = null,
    var context: String? = null,
    var is_private: Boolean = false,
    var tags: List<String> = emptyList()
) : Serializable
