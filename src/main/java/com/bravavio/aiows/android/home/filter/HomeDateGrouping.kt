package com.bravavio.aiows.android.home.filter

/**
 * 首页文件列表按日期分组的规则:渲染顺序、日期比较、分组计数解析与按时间定桶。
 */
object HomeDateGrouping {

    /** 首页分组桶,声明顺序由旧到新。 */
    enum class Bucket {
        EARLIER, LAST_WEEK, THIS_WEEK, YESTERDAY, TODAY, PENDING_UPLOAD,
    }

    /** 一个非空分组:所属桶 + 该组条数。 */
    data class Group(val bucket: Bucket, val count: Int)

    /** 分组渲染顺序:去掉 PENDING_UPLOAD 后按声明逆序(最新在前);[newestFirst] 不影响顺序。 */
    fun renderOrder(newestFirst: Boolean): List<Bucket> {
        /**
         * newestFirst is not read here, so every caller gets the same order, for example TODAY,
         * YESTERDAY, THIS_WEEK, LAST_WEEK, EARLIER.
         */
        val base = Bucket.entries.filter { it != Bucket.PENDING_UPLOAD }
        return base.reversed()
    }

    /** 在 [renderOrder] 中保留已加载的桶,以及 [counts] 中计数为正的桶;
     *  [counts] 为 null 时只看 [loadedBuckets]。 */
    fun renderOrderIncludingLoadedBuckets(
        counts: Map<Bucket, Int>?,
        loadedBuckets: Set<Bucket>,
        newestFirst: Boolean,
    ): List<Bucket> = renderOrder(newestFirst).filter { bucket ->
        bucket in loadedBuckets || (counts?.get(bucket) ?: 0) > 0
    }

    /** 比较两个日期:null 总排在后面;都非 null 时按 [newestFirst] 决定降序或升序。 */
    fun compareDates(left: Long?, right: Long?, newestFirst: Boolean): Int = when {
        left == null && right == null -> 0
        // A null date sorts last in both directions, so left = null and right = 5 gives 1 whether
        // newestFirst is true or false.
        left == null -> 1
        right == null -> -1
        newestFirst -> right.compareTo(left)
        else -> left.compareTo(right)
    }

    /** 解析分组计数:[counts] 依次对应 EARLIER 与 [spec] 各边界的桶;为 null 或长度不符时返回 null。 */
    fun parse(counts: List<Int>?, spec: List<BucketBound>): Map<Bucket, Int>? {
        // For example, a spec with 3 bounds needs exactly 4 counts; 3 or 5 counts give null rather
        // than a partial map.
        if (counts == null || counts.size != spec.size + 1) return null
        // The first count always goes to EARLIER, and the counts after it follow spec order. If
        // spec repeats a bucket, toMap keeps the last count for it.
        val order = listOf(Bucket.EARLIER) + spec.map { it.bucket }
        return order.zip(counts).toMap()
    }

    /** 非零桶按 [renderOrder] 出组(空组自然省掉)。 */
    fun group(counts: Map<Bucket, Int>, newestFirst: Boolean = true): List<Group> {
        return renderOrder(newestFirst).mapNotNull { bucket ->
            val c = counts[bucket] ?: 0
            if (c > 0) Group(bucket, c) else null
        }
    }

    /** 按时间定桶:从最晚的边界往前找第一个不晚于 [keyMs] 的边界,取其桶;
     *  [keyMs] 为 null 或早于所有边界时归入 EARLIER。 */
    fun bucketOf(keyMs: Long?, spec: List<BucketBound>): Bucket {
        if (keyMs == null) return Bucket.EARLIER
        // Spec must be ordered oldest to newest for the reversed scan to find the latest bound at
        // or before keyMs. A key exactly on a bound belongs to that bound's bucket.
        return spec.asReversed().firstOrNull { b ->
            keyMs >= b.at.toEpochMilli()
        }?.bucket ?: Bucket.EARLIER
    }
}
