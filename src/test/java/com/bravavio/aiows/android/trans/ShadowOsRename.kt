package com.bravavio.aiows.android.trans

import android.system.ErrnoException
import android.system.Os
import android.system.OsConstants
import java.io.File
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * android.system.Os.rename, which Robolectric leaves as a no-op: the app publishes downloaded audio
 * and exported files by renaming their scratch file into place, as on a device.
 */
@Implements(Os::class)
class ShadowOsRename {
    companion object {
        @JvmStatic
        @Implementation
        fun rename(oldPath: String, newPath: String) {
            if (!File(oldPath).renameTo(File(newPath))) throw ErrnoException("rename", OsConstants.ENOENT)
        }
    }
}
