/*
 * Declares how an ANR component receives its handler, prepares a session by id, and reports
 * whether detection is supported.
 */
package com.aliyun.emas.apm.crash.internal;

public interface CrashAnalysisAnrComponent {

    void setAnrHandler(CrashAnalysisAnrHandler anrHandler);

    void prepareAnrSession(String sessionId);

    boolean isAnrDetectedSupported();
}
