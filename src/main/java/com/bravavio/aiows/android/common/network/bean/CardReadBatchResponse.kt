/*
 * Pairs a required success flag with CardReadBatchData that may be null.
 */
package com.bravavio.aiows.android.common.network.bean

data class CardReadBatchResponse(val success: Boolean, val data: CardReadBatchData?)
