/*
 * One timed, revisable piece of transcript, identified by its provider epoch plus id.
 */
package com.bravavio.aiows.android.box.device.prodemo

data class ProTranscriptSegment(
    val providerEpoch: String,
    val id: String,
    val revision: Long,
    val final: Boolean,
    val startMs: Long,
    val endMs: Long,
    val text: String,
)
