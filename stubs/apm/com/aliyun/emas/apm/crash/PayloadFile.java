// Stand-in for the EMAS APM SDK core's crash PayloadFile (the SDK's core is not available): a file
// attached to a crash report: its report entry, content type and contents.
package com.aliyun.emas.apm.crash;

import com.aliyun.emas.apm.crash.internal.model.CrashAnalysisReport;

import java.io.InputStream;

interface PayloadFile {
    CrashAnalysisReport.FilesPayload.File toReportFile();

    String getContentType();

    InputStream openStream();
}
