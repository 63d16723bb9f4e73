/*
 * Detects ANRs in this process and reports the session trace path to a handler. It combines a
 * native signal layer with two Java checks. onANRSignal starts a judge thread: a stale head
 * message on the main queue confirms the ANR at once. Otherwise a second thread polls
 * ActivityManager for a NOT_RESPONDING state for this pid. Confirmation and the trace dump each
 * set a static flag and call handleAnr, which fires the handler once both are set. All state is
 * static, so instances share one context, handler, trace path and flags.
 */
package com.aliyun.emas.apm.crash.anr;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;
import android.os.SystemClock;

import com.aliyun.emas.apm.crash.internal.CrashAnalysisAnrHandler;
import com.aliyun.emas.apm.crash.internal.Logger;
import com.aliyun.emas.apm.lifecycle.AppLifecycleSubject;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class ApmNativeAnr {
    private static final String ANR_CHECK_STATE_THREAD_NAME = "Check-ANR-Check-State-Thread";
    /**
     * Caps how long onANRSignal waits for the judge thread; it matches the polling budget of 30
     * checks at 500 ms.
     */
    private static final int ANR_JUDGE_MAX_TIME = 15000;
    private static final String ANR_JUDGE_THREAD_NAME = "ANR-Judge-Thread";
    /**
     * Negative: a head message this many ms overdue counts as blocked. Example: when minus uptime
     * of -5000 ms is blocked in the foreground (below -4000) but not in the background (needs
     * below -10000).
     */
    private static final long BACKGROUND_MSG_THRESHOLD = -10000;
    private static final int CHECK_ANR_STATE_INTERVAL = 500;
    private static final int CHECK_ERROR_STATE_COUNT = 30;
    private static final long FOREGROUND_MSG_THRESHOLD = -4000;
    private static final boolean LIB_ANR_LOADED;
    private static boolean anrDetected = false;
    private static boolean anrPrinted = false;
    private static String sAnrTracePath ;
    private static Context context;

    private static CrashAnalysisAnrHandler anrHandler;

    static {
        // Records whether the native library loaded; if it did not, initialize refuses to start
        // and returns false.
        boolean local_lib_anr_loaded = false;
        try {
            System.loadLibrary("crashlytics-anr");
            local_lib_anr_loaded = true;
        } catch (java.lang.UnsatisfiedLinkError e) {

        }
        LIB_ANR_LOADED = local_lib_anr_loaded;
    }

    private AtomicBoolean inited = new AtomicBoolean(false);

    public ApmNativeAnr(Context context) {
        // Writes the shared static context, so the last constructed instance decides which context
        // checkAnrState queries.
        this.context = context.getApplicationContext();
    }

    /**
     * Scans the processes in error state in list order. An entry from another uid that is not
     * responding ends the scan with false, even if this pid's entry would come later. Any
     * exception also yields false.
     */
    private static boolean checkAnrState() {
        boolean anr = false;
        try {
            ActivityManager mgr = (ActivityManager) context.getSystemService("activity");
            List<ActivityManager.ProcessErrorStateInfo> proInfoList = mgr.getProcessesInErrorState();

            if (null == proInfoList) {
                return false;
            }

            for (ActivityManager.ProcessErrorStateInfo item : proInfoList) {
                if (item.uid != android.os.Process.myUid() && item.condition == ActivityManager.ProcessErrorStateInfo.NOT_RESPONDING) {
                    Logger.getLogger().i("maybe received other apps ANR signal");
                    return false;
                }

                if (item.pid == android.os.Process.myPid() && item.condition == ActivityManager.ProcessErrorStateInfo.NOT_RESPONDING) {
                    anr = true;
                    break;
                }
            }
        } catch (Throwable e) {
        }
        return anr;
    }
    /**
     * Polls checkAnrState up to 30 times, 500 ms apart, about 15 s in all. It stops at the first
     * confirmation, after handing it to handleAnr. An interrupt or other throwable ends polling
     * without a report.
     */
    private static void checkAnrStateCycle() {
        int n = CHECK_ERROR_STATE_COUNT;
        do {
            if (n <= 0) {
                return;
            }

            try {
                if (checkAnrState()) {
                    anrDetected = true;
                    handleAnr();

                    return;
                }

                Thread.sleep(CHECK_ANR_STATE_INTERVAL);
                n--;
            } catch (Throwable t) {
                return;
            }
        } while (true);
    }
    /**
     * Synchronized so that only one of the two paths reaching this can see both flags set.
     * Whichever of confirmation or trace dump comes second triggers the report, and clearing both
     * flags makes it fire once per ANR.
     */
    private static synchronized void handleAnr() {
        /*
         * Handle the anr only once it is confirmed and the anr trace file
         * has been dumped.
         */
        if (true == anrDetected && true == anrPrinted) {
            anrDetected = false;
            anrPrinted = false;
            if (anrHandler != null)
                anrHandler.onArnDetected(sAnrTracePath);

        }
    }

    /**
     * Reads the private head of the main MessageQueue by reflection. A when of 0 is treated as not
     * blocked. Reflection failures also return false, falling back to polling in judgeRealAnr.
     */
    private static boolean isMainThreadBlocked() {
        try {
            Looper mainLooper = Looper.getMainLooper();
            MessageQueue messageQueue = mainLooper.getQueue();
            Class<?> cls = messageQueue.getClass();
            Field field = cls.getDeclaredField("mMessages");
            field.setAccessible(true);
            Message msg = (Message) field.get(messageQueue);
            if (msg != null) {
                long when = msg.getWhen();
                if (when == 0) {
                    return false;
                }
                return when - SystemClock.uptimeMillis() < (AppLifecycleSubject.getInstance().isBackground() ? BACKGROUND_MSG_THRESHOLD : FOREGROUND_MSG_THRESHOLD);
            }
        } catch (Exception exception) {
        }
        return false;
    }

    private static void judgeRealAnr() {
        if (isMainThreadBlocked()) {
            anrDetected = true;
            handleAnr();
        } else {
            // Polling runs on its own thread, so the judge thread counts down the latch at once
            // and does not hold onANRSignal for the full poll.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    checkAnrStateCycle();
                }
            },
                    ANR_CHECK_STATE_THREAD_NAME).start();
        }
    }

    /**
     * Blocks its caller until judgeRealAnr returns, or 15 s pass, or the wait is interrupted.
     */
    private static void onANRSignal() {
        final CountDownLatch latch = new CountDownLatch(1);

        new Thread(new Runnable() {
            @Override
            public void run() {
                judgeRealAnr();
                latch.countDown();
            }
        },
                ANR_JUDGE_THREAD_NAME).start();

        try {
            latch.await(ANR_JUDGE_MAX_TIME, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
        }
    }

    /**
     * Marks the trace as written; the report goes out only if the ANR has already been confirmed,
     * otherwise it waits for the confirming path.
     */
    private static void onAnrTraceDumped() {
        anrPrinted = true;
        handleAnr();
    }

    /**
     * Returns true as soon as the library is loaded, before setup has run. The real work is posted
     * to the main looper: the first call installs the native signal handling, and later calls only
     * switch the trace path. Both reset the flags so a new session starts clean.
     */
    public boolean initialize(final String anrFilePath) {
        if (!LIB_ANR_LOADED) {
            return false;
        }

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                sAnrTracePath = anrFilePath;

                if (inited.compareAndSet(false, true)) {
                    initSignal(anrFilePath, "");
                } else {
                    setAnrTracePath(anrFilePath);
                }

                anrDetected = false;
                anrPrinted = false;
            }
        });

        return true;
    }

    private native void initSignal(String anrPath, String libPath);

    private native void setAnrTracePath(String anrPath);

    /**
     * Replaces the single static handler shared by every instance.
     */
    public void setAndHandler(CrashAnalysisAnrHandler handler) {
        anrHandler = handler;
    }

}
