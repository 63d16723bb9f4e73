/*
 * A single callback with no arguments, so it carries no session or crash details.
 */
package com.aliyun.emas.apm.crash.internal;

public interface CrashAnalysisNativeHandler {

    void onNativeCaught();
}
