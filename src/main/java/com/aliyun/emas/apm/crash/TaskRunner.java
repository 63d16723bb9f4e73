/*
 * Runs callables one at a time in submission order on an executor by chaining each new task after
 * the previous one. lastTask, guarded by lock, is the tail of that chain. The tail is always a
 * continuation that drops the result, so a job that fails or is cancelled does not stop later
 * jobs. ensureBackgroundThread relies on a ThreadLocal flag that the first job sets on its worker
 * thread.
 */
package com.aliyun.emas.apm.crash;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.concurrent.Callable;
import java.util.concurrent.Executor;

public class TaskRunner {

    private final Executor executor;

    private Task lastTask;
    private final Object lock;
    private final ThreadLocal backgroundThreadFlag;

    public TaskRunner(Executor executor) {
        this.lastTask = Tasks.forResult(null);
        this.lock = new Object();
        this.backgroundThreadFlag = new ThreadLocal();
        this.executor = executor;
        // The flag is set only on the thread that runs this first job, so ensureBackgroundThread
        // holds only if the executor runs every job on that same thread.
        executor.execute(new Runnable() {

            @Override
            public void run() {
                TaskRunner.this.backgroundThreadFlag.set(Boolean.TRUE);
            }

        });
    }

    private boolean isOnBackgroundThread() {
        return Boolean.TRUE.equals(backgroundThreadFlag.get());
    }

    public Executor getExecutor() {
        return executor;
    }

    public void ensureBackgroundThread() {
        if (!isOnBackgroundThread())
            throw new IllegalStateException("Not running on background worker thread as intended.");
        else
            return;
    }

    /**
     * The returned task carries the callable's own result or exception, while the chain moves on
     * to the next job either way.
     */
    public Task submit(Callable callable) {
        synchronized (lock) {
            Task task = lastTask.continueWith(executor, toContinuation(callable));
            lastTask = ignoreResult(task);
            return task;
        }
    }

    /**
     * The callable returns a Task. The returned task and the next queued job both wait until that
     * inner task completes, not just until the callable returns.
     */
    public Task submitAsync(Callable callable) {
        synchronized (lock) {
            Task task = lastTask.continueWithTask(executor, toContinuation(callable));
            lastTask = ignoreResult(task);
            return task;
        }
    }


    Task submitRunnable(Runnable runnable) {
        return submit(new Callable() {

            public Void call() {
                runnable.run();
                return null;
            }

        });
    }

    private Continuation toContinuation(Callable callable) {
        return new Continuation() {

            public Object then(Task task) throws Exception {
                return callable.call();
            }

        };
    }

    private Task ignoreResult(Task task) {
        return task.continueWith(executor, new Continuation() {

            @Override
            public Void then(Task task) {
                return null;
            }

        });
    }
}
