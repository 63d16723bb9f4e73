/*
 * Deletes a file, or a directory tree bottom-up so children go before their parents; a missing
 * target is ignored.
 */
package com.aliyun.emas.apm.util

import java.io.File

object FileUtils {
    fun delete(target: File) {
        if (target.exists()) {
            if (target.isDirectory) {
                target.walkBottomUp().forEach {
                    it.delete()
                }
            } else {
                target.delete()
            }
        }
    }
}
