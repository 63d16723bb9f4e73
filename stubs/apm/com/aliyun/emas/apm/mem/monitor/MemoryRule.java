// Stand-in for the EMAS APM SDK's mem.monitor.MemoryRule (the SDK's core is not available): the memory
// monitor's thresholds as the settings give them; a threshold the settings leave out stays 0 (unset).
package com.aliyun.emas.apm.mem.monitor;

import com.aliyun.emas.apm.settings.EventRule;

public class MemoryRule extends EventRule {
    private double javaMemUsageThreshold;
    private double javaMemUsageMaxThreshold;
    private int javaMemGrowthThreshold;
    private int threadNumThreshold;
    private int fdNumThreshold;
    private int javaLargeObjectThreshold;

    public double getJavaMemUsageThreshold() {
        return javaMemUsageThreshold;
    }

    public void setJavaMemUsageThreshold(double javaMemUsageThreshold) {
        this.javaMemUsageThreshold = javaMemUsageThreshold;
    }

    public double getJavaMemUsageMaxThreshold() {
        return javaMemUsageMaxThreshold;
    }

    public void setJavaMemUsageMaxThreshold(double javaMemUsageMaxThreshold) {
        this.javaMemUsageMaxThreshold = javaMemUsageMaxThreshold;
    }

    public int getJavaMemGrowthThreshold() {
        return javaMemGrowthThreshold;
    }

    public void setJavaMemGrowthThreshold(int javaMemGrowthThreshold) {
        this.javaMemGrowthThreshold = javaMemGrowthThreshold;
    }

    public int getThreadNumThreshold() {
        return threadNumThreshold;
    }

    public void setThreadNumThreshold(int threadNumThreshold) {
        this.threadNumThreshold = threadNumThreshold;
    }

    public int getFdNumThreshold() {
        return fdNumThreshold;
    }

    public void setFdNumThreshold(int fdNumThreshold) {
        this.fdNumThreshold = fdNumThreshold;
    }

    public int getJavaLargeObjectThreshold() {
        return javaLargeObjectThreshold;
    }

    public void setJavaLargeObjectThreshold(int javaLargeObjectThreshold) {
        this.javaLargeObjectThreshold = javaLargeObjectThreshold;
    }
}
