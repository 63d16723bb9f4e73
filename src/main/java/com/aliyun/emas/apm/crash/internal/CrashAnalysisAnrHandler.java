/*
 * A single callback, onArnDetected, that is handed the id of the affected session.
 */
package com.aliyun.emas.apm.crash.internal;

public interface CrashAnalysisAnrHandler {
    void onArnDetected(String sessionId);
}
