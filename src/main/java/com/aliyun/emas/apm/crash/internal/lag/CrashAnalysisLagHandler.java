/*
 * A callback that is handed a LagInfo built for a detected lag.
 */
package com.aliyun.emas.apm.crash.internal.lag;

public interface CrashAnalysisLagHandler {
    void onLagCaught(LagInfo lagInfo);
}
