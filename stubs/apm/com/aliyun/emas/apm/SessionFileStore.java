// Stand-in for the EMAS APM SDK core's SessionFileStore (the SDK's core is not available): the files
// of each monitoring session under the app's files dir, one folder per session id, and the
// finished session reports beside them.
package com.aliyun.emas.apm;

import android.content.Context;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class SessionFileStore {
    private final File sessionsDir;
    private final File reportsDir;

    public SessionFileStore(Context context, String relativePath) {
        File root = new File(context.getFilesDir(), relativePath);
        this.sessionsDir = new File(root, "sessions");
        this.reportsDir = new File(root, "reports");
    }

    public Set<String> listSessionIds() {
        Set<String> ids = new HashSet<>();
        File[] dirs = sessionsDir.listFiles(File::isDirectory);
        if (dirs != null) {
            for (File dir : dirs) {
                ids.add(dir.getName());
            }
        }
        return ids;
    }

    public File getSessionDir(String sessionId) {
        File dir = new File(sessionsDir, sessionId);
        dir.mkdirs();
        return dir;
    }

    public File getSessionFile(String sessionId, String fileName) {
        return new File(getSessionDir(sessionId), fileName);
    }

    public List<File> listFiles(String sessionId, FilenameFilter filter) {
        File[] files = new File(sessionsDir, sessionId).listFiles(filter);
        return files == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(files));
    }

    public File getReportFile(String sessionId) {
        reportsDir.mkdirs();
        return new File(reportsDir, sessionId);
    }

    public List<File> listSessionFiles() {
        File[] files = reportsDir.listFiles(File::isFile);
        return files == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(files));
    }

    public void deleteSession(String sessionId) {
        delete(new File(sessionsDir, sessionId));
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }
}
