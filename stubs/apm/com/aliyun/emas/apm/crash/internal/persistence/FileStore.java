// Stand-in for the EMAS APM SDK core's crash.internal.persistence.FileStore (the SDK's core is not
// available): the crash module's files under the app's files dir, one folder per session, with a
// native sub-folder.
package com.aliyun.emas.apm.crash.internal.persistence;

import android.content.Context;

import java.io.File;

public final class FileStore {
    private final File sessionsDir;

    public FileStore(Context context) {
        this.sessionsDir = new File(new File(context.getFilesDir(), "apm-crash"), "sessions");
    }

    public File getSessionDir(String sessionId) {
        File dir = new File(sessionsDir, sessionId);
        dir.mkdirs();
        return dir;
    }

    public File getSessionFile(String sessionId, String fileName) {
        return new File(getSessionDir(sessionId), fileName);
    }

    public File getNativeSessionDir(String sessionId) {
        File dir = new File(getSessionDir(sessionId), "native");
        dir.mkdirs();
        return dir;
    }
}
