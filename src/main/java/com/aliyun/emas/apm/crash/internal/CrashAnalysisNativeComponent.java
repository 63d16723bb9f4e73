/*
 * Contract for a native crash component: it takes a handler, prepares a session by id, answers
 * whether crash data exists for the current or a given session, and supplies a file provider for a
 * session.
 */
package com.aliyun.emas.apm.crash.internal;

public interface CrashAnalysisNativeComponent {

    void setNativeHandler(CrashAnalysisNativeHandler nativeHandler);

    void prepareNativeSession(String sessionId);

    boolean hasCrashDataForCurrentSession();

    boolean hasCrashDataForSession(String sessionId);

    NativeSessionFileProvider getSessionFileProvider(String sessionId);
}
