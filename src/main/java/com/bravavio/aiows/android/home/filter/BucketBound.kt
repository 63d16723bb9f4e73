package com.bravavio.aiows.android.home.filter

import java.time.Instant

/**
 * A home-feed group bucket together with the instant at which it starts.
 */
data class BucketBound(
    val bucket: HomeDateGrouping.Bucket,
    val at: Instant
)
