/*
 * Gives access to the files captured for one native crash session, each through its own getter. It
 * also returns the application exit info record from the crash report model.
 */
package com.aliyun.emas.apm.crash.internal;

import com.aliyun.emas.apm.crash.internal.model.CrashAnalysisReport;

import java.io.File;

public interface NativeSessionFileProvider {
    File getMinidumpFile();

    File getMetadataFile();

    File getBinaryImagesFile();

    File getLogcatFile();

    CrashAnalysisReport.ApplicationExitInfo getApplicationExitInto();

    File getMapsFile();

    File getFdsFile();

    File getStatusFile();

    File getMeminfoFile();

    File getJavaStackFile();

    File getTombstoneInfoFile();
}
