/*
 * Lets the lag component receive the handler that it reports lags to.
 */
package com.aliyun.emas.apm.crash.internal.lag;

public interface CrashAnalysisLagComponent {
    void setLagHandler(CrashAnalysisLagHandler lagHandler);
}
