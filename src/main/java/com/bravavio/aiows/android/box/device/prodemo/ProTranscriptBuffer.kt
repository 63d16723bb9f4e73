/*
 * Keeps the live transcript for one lease at a time. open clears earlier state and issues a new
 * lease, apply merges segment revisions keyed by epoch and id, and snapshot returns the segments
 * in start order. Every method synchronizes on the buffer, and calls with a stale lease are
 * refused.
 */
package com.bravavio.aiows.android.box.device.prodemo

class ProTranscriptBuffer(private val maxSegments: Int = 256, private val maxChars: Int = 65536) {
    class Lease(val scope: ProLiveScope)
    init { require(maxSegments > 0 && maxChars > 0) }
    private val segments = linkedMapOf<Pair<String, String>, ProTranscriptSegment>()
    private var active: Lease? = null
    private var truncated = false
    private var evictedThroughMs = -1L

    @Synchronized fun open(scope: ProLiveScope): Lease { close(); return Lease(scope).also { active = it } }
    @Synchronized fun close() { active = null; segments.clear(); truncated = false; evictedThroughMs = -1L }
    @Synchronized fun apply(lease: Lease, segment: ProTranscriptSegment): Boolean {
        // Refuses stale leases and out-of-range fields, and text longer than 8192 chars or
        // maxChars never enters.
        if (active !== lease || segment.providerEpoch.isBlank() || segment.providerEpoch.length > 128 || segment.id.isBlank() || segment.id.length > 256 || segment.revision < 0 || segment.startMs < 0 || segment.endMs < segment.startMs || segment.text.length > minOf(8192, maxChars)) return false
        val key = segment.providerEpoch to segment.id; val old = segments[key]
        // A new segment starting at or before evicted history is dropped, so that history is not
        // refilled.
        if (old == null && segment.startMs <= evictedThroughMs) return false
        // An update needs a higher revision, and a final segment cannot turn non-final.
        if (old != null && (segment.revision <= old.revision || (old.final && !segment.final))) return false
        segments[key] = segment
        // Evicts the earliest start first: with maxSegments 2 and starts 0, 5 and 9, the segment
        // starting at 0 goes.
        while (segments.size > maxSegments || segments.values.sumOf { it.text.length } > maxChars) {
            val oldest = segments.minWithOrNull(compareBy({ it.value.startMs }, { it.value.providerEpoch }, { it.value.id })) ?: break
            evictedThroughMs = maxOf(evictedThroughMs, oldest.value.startMs); segments.remove(oldest.key); truncated = true
        }
        return true
    }
    @Synchronized fun snapshot(lease: Lease): ProTranscriptSnapshot? = if (active === lease) ProTranscriptSnapshot(segments.values.sortedWith(compareBy({ it.startMs }, { it.providerEpoch }, { it.id })), truncated) else null
}
