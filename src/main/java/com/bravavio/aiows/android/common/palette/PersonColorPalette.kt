package com.bravavio.aiows.android.common.palette

/**
 * 当前模块共享调色板（聊天人员颜色分配的来源）。
 *
 * 功能：下标域 `[0, SIZE)`，越界下标按环形取模。`ME_INDEX (0)` 是发送方主色槽位。
 */
object PersonColorPalette {
    /** 发送方使用的槽位。 */
    const val ME_INDEX: Int = 0

    val COLORS: IntArray = intArrayOf(
        0xFF4DA8F5.toInt(), // 0 ME_INDEX
        0xFFFF8A3D.toInt(),
        0xFF5BCE7F.toInt(),
        0xFFFFC542.toInt(),
        0xFF3DC9C2.toInt(),
        0xFFFF6B6B.toInt(),
        0xFF5B7FF5.toInt(),
        0xFFA55BFF.toInt(),
        0xFFE0428A.toInt(),
        0xFF33C295.toInt(),
        0xFFE0A87A.toInt(),
        0xFFA8B86B.toInt(),
        0xFF8C95AA.toInt(),
        0xFF5BA8C2.toInt(),
        0xFF7C92D9.toInt(),
    )

    val SIZE: Int get() = COLORS.size

    fun colorAt(index: Int): Int {
        val size = COLORS.size
        // Double modulo keeps negative indexes in range, for example -1 maps to 14 with 15 colors.
        val safeIndex = ((index % size) + size) % size
        return COLORS[safeIndex]
    }

    /** 功能：从首选下标开始环形查找第一个不在最近使用集合中的下标；全部被占用时返回首选下标。 Function: Starting at the preferred index, return the first ring index not in the recent set; if all are taken, return the preferred index. */
    fun allocateAvoidingLocal(preferredIndex: Int, recentLocalIndices: Set<Int>): Int {
        val size = COLORS.size
        // The preferred index is wrapped the same way, so any Int, including a negative or growing
        // counter, is accepted.
        val currentIndex = ((preferredIndex % size) + size) % size
        var candidate = currentIndex
        // Checking exactly SIZE slots visits each one once before falling back.
        repeat(size) {
            if (!recentLocalIndices.contains(candidate)) return candidate
            candidate = (candidate + 1) % size
        }
        return currentIndex
    }

    /** 功能：按稳定 hash 从全色环选择颜色；空名返回下标 0 的颜色。 Function: Pick a stable color from the full ring by hash; blank names get the color at index 0. */
    @Suppress("unused")
    fun colorByHash(name: String): Int {
        if (name.isBlank()) return COLORS[0]
        val size = COLORS.size
        // String.hashCode may be negative; the double modulo keeps it within [0, SIZE).
        val safeIndex = ((name.hashCode() % size) + size) % size
        return COLORS[safeIndex]
    }
}
