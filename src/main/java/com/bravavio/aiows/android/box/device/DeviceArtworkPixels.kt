/*
 * Crops a bitmap to the box of its non-transparent pixels and caches the result per drawable
 * resource and screen density, so repeated renders reuse one trimmed bitmap. Hardware bitmaps are
 * first copied so their pixels can be read, and a bitmap with nothing to crop is cached as it is.
 */
package com.bravavio.aiows.android.box.device

import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Rect
import android.util.LruCache

internal object DeviceArtworkPixels {
    private data class Key(val resource: Int, val density: Int)

    /**
     * The cap is 8 MiB, with each entry weighed by its byteCount, so least recently used bitmaps
     * are dropped once the total exceeds it.
     */
    private val cache = object : LruCache<Key, Bitmap>(8 * 1024 * 1024) {
        override fun sizeOf(key: Key, value: Bitmap) = value.byteCount
    }

    fun visibleBitmap(resources: Resources, resource: Int, source: Bitmap): Bitmap {
        val key = Key(resource, resources.displayMetrics.densityDpi)
        cache[key]?.let { return it }
        val readable = if (source.config == Bitmap.Config.HARDWARE) {
            source.copy(Bitmap.Config.ARGB_8888, false) ?: return source
        } else {
            source
        }
        val bounds = visibleBounds(readable)
        val visible = if (bounds == null || bounds == Rect(0, 0, readable.width, readable.height)) {
            readable
        } else {
            Bitmap.createBitmap(
                readable,
                bounds.left,
                bounds.top,
                bounds.width(),
                bounds.height(),
            )
        }
        cache.put(key, visible)
        return visible
    }

    private fun visibleBounds(bitmap: Bitmap): Rect? {
        var left = bitmap.width
        var top = bitmap.height
        var right = -1
        var bottom = -1
        val row = IntArray(bitmap.width)
        for (y in 0 until bitmap.height) {
            bitmap.getPixels(row, 0, bitmap.width, 0, y, bitmap.width, 1)
            for (x in row.indices) {
                // Alpha is the top byte of an ARGB int, and any nonzero alpha counts as visible.
                if (row[x] ushr 24 != 0) {
                    left = minOf(left, x)
                    top = minOf(top, y)
                    right = maxOf(right, x)
                    bottom = maxOf(bottom, y)
                }
            }
        }
        // On a fully transparent bitmap right stays -1, so this returns null. The +1 turns
        // inclusive maxima into Rect's exclusive right and bottom edges.
        if (right < left) return null
        return Rect(left, top, right + 1, bottom + 1)
    }
}
