// Stand-in for the EMAS APM SDK core's crash ExecutorFactory (the SDK's crash core is not available):
// one named background thread per executor.
package com.aliyun.emas.apm.crash;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ExecutorFactory {
    private ExecutorFactory() {
    }

    public static ExecutorService create(String name) {
        return Executors.newSingleThreadExecutor(runnable -> {
            Thread thread = new Thread(runnable, name);
            thread.setDaemon(true);
            return thread;
        });
    }
}
