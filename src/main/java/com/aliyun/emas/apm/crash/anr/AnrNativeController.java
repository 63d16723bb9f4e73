/*
 * Ties the native ANR monitor to a session. The monitor writes its ANR trace to that session's
 * "trace.anr" file from FileStore. startSession passes that file's canonical path to
 * ApmNativeAnr.initialize. setHandler forwards the callback that later receives the trace path.
 */
package com.aliyun.emas.apm.crash.anr;

import android.content.Context;

import com.aliyun.emas.apm.crash.internal.CrashAnalysisAnrHandler;
import com.aliyun.emas.apm.crash.internal.Logger;
import com.aliyun.emas.apm.crash.internal.persistence.FileStore;

import java.io.File;
import java.io.IOException;

public class AnrNativeController {
    public final FileStore fileStore;
    public ApmNativeAnr nativeAnr;

    public AnrNativeController(Context context, FileStore fileStore) {
        this.fileStore = fileStore;
        this.nativeAnr = new ApmNativeAnr(context);
    }


    /**
     * Returns false when the store gives no file, the path cannot be made canonical, or initialize
     * declines because the native library failed to load.
     */
    public boolean startSession(String sessionId) {
        final File anrFile = fileStore.getSessionFile(sessionId, "trace.anr");

        if (anrFile != null) {
            try {
                final String anrPath = anrFile.getCanonicalPath();
                return nativeAnr.initialize(anrPath);
            } catch (IOException e) {
                Logger.getLogger().e("Error initializing Crashlytics Anr", e);
                return false;
            }
        } else {
            return false;
        }
    }

    public void setHandler(CrashAnalysisAnrHandler anrHandler) {
        nativeAnr.setAndHandler(anrHandler);
    }
}
