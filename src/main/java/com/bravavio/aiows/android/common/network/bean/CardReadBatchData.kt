/*
 * Holds a list of CardReadResult values that may be null, so callers must check it.
 */
package com.bravavio.aiows.android.common.network.bean

data class CardReadBatchData(val results: List<CardReadResult>?)
