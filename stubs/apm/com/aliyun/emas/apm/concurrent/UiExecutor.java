// Stand-in for the EMAS APM SDK core's concurrent.UiExecutor (the SDK's core is not available): runs
// tasks on the main thread.
package com.aliyun.emas.apm.concurrent;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

public final class UiExecutor implements Executor {
    public static final UiExecutor INSTANCE = new UiExecutor();

    private final Handler handler = new Handler(Looper.getMainLooper());

    private UiExecutor() {
    }

    @Override
    public void execute(Runnable command) {
        handler.post(command);
    }
}
