/*
 * Wraps a single non-null source string for JSON mapping.
 */
package com.bravavio.aiows.android.common.network.bean

data class CardMetadata(val source: String)
