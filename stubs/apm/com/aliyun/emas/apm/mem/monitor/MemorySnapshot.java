// Stand-in for the EMAS APM SDK's mem.monitor.MemorySnapshot (the SDK's core is not available): one
// reading of the process's virtual size and resident set (kB) and its thread count.
package com.aliyun.emas.apm.mem.monitor;

public class MemorySnapshot {
    private int vmSizeKb;
    private int vmRssKb;
    private int threadCount;

    public int getVmSizeKb() {
        return vmSizeKb;
    }

    public void setVmSizeKb(int vmSizeKb) {
        this.vmSizeKb = vmSizeKb;
    }

    public int getVmRssKb() {
        return vmRssKb;
    }

    public void setVmRssKb(int vmRssKb) {
        this.vmRssKb = vmRssKb;
    }

    public int getThreadCount() {
        return threadCount;
    }

    public void setThreadCount(int threadCount) {
        this.threadCount = threadCount;
    }
}
