/*
 * Time-ordered segments, plus whether eviction dropped earlier history.
 */
package com.bravavio.aiows.android.box.device.prodemo

data class ProTranscriptSnapshot(val segments: List<ProTranscriptSegment>, val historyTruncated: Boolean)
