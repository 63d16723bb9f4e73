package com.bravavio.aiows.android.common.network.bean

import java.io.Serializable

/**
 * Server read timestamp kept as an opaque server string.
 *
 * Do not add `toLong`, parsing helpers, date-time constructors, or numeric comparisons here.
 */
data class ServerReadAt(val value: String?) : Serializable
