/*
 * Estimates a file size from a duration using integer arithmetic.
 */
package com.bravavio.aiows.android.box

object BoxUtils {
    /**
     * Each division truncates, so duration 10 gives 320000/8=40000, then 40000/1024=39.
     */
    fun getFileSize(duration: Int) = duration * 32 * 1000 / 8 / 1024
}
