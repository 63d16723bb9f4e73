/*
 * Coordinates crash-reporting sessions. It opens and closes sessions and installs the Java
 * uncaught-exception, native, ANR and lag handlers. It turns fatal, non-fatal, custom, ANR, native
 * and lag events into reports through reportController. Most work runs in order on
 * backgroundQueue, so writing a report, rotating the session (closeCurrentSession, then
 * openSession with a fresh id) and asking for reports to be sent all happen in sequence. The open
 * session is taken as the first id in reportController's sorted session set, and anrInProgress
 * plus the default handler's state are shared so that lag, timed and non-fatal events are dropped
 * while a crash or ANR is being handled. installHandlers must run before the record methods,
 * because they read settingProvider, which is null until then.
 */
package com.aliyun.emas.apm.crash;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;
import android.text.TextUtils;

import com.aliyun.emas.apm.crash.internal.CrashAnalysisAnrComponent;
import com.aliyun.emas.apm.crash.internal.CrashAnalysisNativeComponent;
import com.aliyun.emas.apm.crash.internal.CrashAnalysisNativeHandler;
import com.aliyun.emas.apm.crash.internal.Logger;
import com.aliyun.emas.apm.crash.internal.NativeSessionFileProvider;
import com.aliyun.emas.apm.crash.internal.lag.CrashAnalysisLagComponent;
import com.aliyun.emas.apm.crash.internal.lag.LagInfo;
import com.aliyun.emas.apm.crash.internal.model.CrashAnalysisReport;
import com.aliyun.emas.apm.crash.internal.persistence.FileStore;
import com.aliyun.emas.apm.lifecycle.AppLifecycleSubject;
import com.aliyun.emas.apm.report.ReportData;
import com.aliyun.emas.apm.report.Reporter;
import com.aliyun.emas.apm.report.Sdk;
import com.aliyun.emas.apm.settings.EventRule;
import com.aliyun.emas.apm.settings.SettingProvider;
import com.aliyun.emas.apm.util.SampleUtils;
import com.google.android.gms.tasks.SuccessContinuation;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONObject;

class CrashSessionManager {

    private final Context context;
    private final TaskRunner backgroundQueue;
    private final SessionSettings settings;
    private final CrashMetadataCache reporterStore;
    private final FileStore fileStore;
    private final AppInfo2 reportStore;
    private final SessionStore sessionStore;
    private final CrashAnalysisNativeComponent nativeComponent;
    private final CrashAnalysisAnrComponent anrComponent;
    private final CrashAnalysisLagComponent lagComponent;
    /**
     * True only while the ANR handler is inside handleAnr; isHandlingCrash falls back to this flag
     * when no Java crash is being handled.
     */
    private final AtomicBoolean anrInProgress;
    private final ReportController reportController;
    final Reporter reporter;
    private CrashExceptionHandler defaultHandler;
    /**
     * Times of recent urgent custom exceptions, in milliseconds, used by isExceptionRateLimited
     * and only touched inside that synchronized method.
     */
    private final ArrayDeque exceptionTimestamps;
    /**
     * Completed with false by sendCachedReports when it finds no stored reports.
     */
    final TaskCompletionSource noReportsSource;
    final TaskCompletionSource finishSource;
    /**
     * Completed once cached reports have been handed to reportController for sending.
     */
    final TaskCompletionSource sentReportsSource;
    final AtomicBoolean initialized;
    /**
     * Elapsed-realtime clock value when the latest ANR started, compared against lag intervals;
     * stays 0 until the first ANR.
     */
    private final AtomicLong anrTimestamp;

    /**
     * Set by installHandlers; the ANR path, the non-fatal path and the custom-exception path all
     * dereference it.
     */
    private SettingProvider settingProvider;


    /**
     * Only stores collaborators and creates the shared state; no session is opened and no handler
     * is installed until installHandlers.
     */
    CrashSessionManager(Context context, TaskRunner backgroundQueue, SessionSettings settings, FileStore fileStore, AppInfo2 reportStore, CrashMetadataCache reporterStore, SessionStore sessionStore, ReportController reportController, CrashAnalysisNativeComponent nativeComponent, CrashAnalysisAnrComponent anrComponent, CrashAnalysisLagComponent lagComponent, Reporter reporter) {
        settingProvider = null;
        noReportsSource = new TaskCompletionSource();
        finishSource = new TaskCompletionSource();
        sentReportsSource = new TaskCompletionSource();
        initialized = new AtomicBoolean(false);
        exceptionTimestamps = new ArrayDeque();
        this.context = context;
        this.backgroundQueue = backgroundQueue;
        this.settings = settings;
        this.fileStore = fileStore;
        this.reportStore = reportStore;
        this.reporterStore = reporterStore;
        this.sessionStore = sessionStore;
        this.nativeComponent = nativeComponent;
        this.anrComponent = anrComponent;
        this.lagComponent = lagComponent;
        this.reportController = reportController;
        this.reporter = reporter;

        anrInProgress = new AtomicBoolean(false);
        anrTimestamp = new AtomicLong(0L);

    }

    /**
     * Runs while a previous session is being closed. It copies that session's native crash files
     * into its native session directory and has reportController write a native report. It stops
     * early if none of the minidump, exit info or tombstone is present, or if the target directory
     * is not a directory.
     */
    private void writeNativeEvent(String sessionId) {
        Logger.getLogger().v((new StringBuilder("write native event for session ")).append(sessionId).toString());
        NativeSessionFileProvider nativeSessionFileProvider = nativeComponent.getSessionFileProvider(sessionId);
        File minidumpFile = nativeSessionFileProvider.getMinidumpFile();
        File tombstoneInfoFile = nativeSessionFileProvider.getTombstoneInfoFile();
        com.aliyun.emas.apm.crash.internal.model.CrashAnalysisReport.ApplicationExitInfo applicationExitInfo = nativeSessionFileProvider.getApplicationExitInto();
        if (hasNoNativeCrash(minidumpFile, applicationExitInfo, tombstoneInfoFile)) {
            Logger.getLogger().w((new StringBuilder("No native core present for session ")).append(sessionId).toString());
            return;
        }
        // The crash time prefers the minidump's modification time, then the exit info timestamp,
        // then the tombstone's time; see getCrashTimestamp.
        long crashTimestamp = getCrashTimestamp(minidumpFile, applicationExitInfo, tombstoneInfoFile);
        File nativeSessionDir = fileStore.getNativeSessionDir(sessionId);
        // If the directory does not exist as a directory, nothing is copied and no report is
        // written.
        if (!nativeSessionDir.isDirectory()) {
            Logger.getLogger().w("Couldn't create directory to store native session files, aborting.");
            return;
        }
        List list = buildNativeFileList(nativeSessionFileProvider, applicationExitInfo);
        NativeFileUtils.copyFiles(nativeSessionDir, list);
        // The metadata comes from a cache created for the closed session's id rather than from
        // reporterStore.
        CrashMetadataCache crashMetadataCache = CrashMetadataCache.create(sessionId, fileStore, backgroundQueue);
        reportController.writeNativeReport(crashTimestamp, sessionId, list, applicationExitInfo, crashMetadataCache);
        return;
    }


    void setUserIdentifier(String s) {
        reporterStore.log(s);
    }

    void setUserName(String name) {
        reporterStore.setUserId(name);
    }

    /**
     * A Java crash in the installed handler takes precedence. Otherwise the result is the ANR
     * flag, so this is false before installHandlers and whenever no ANR is in progress.
     */
    boolean isHandlingCrash() {
        boolean crashHandling = false;
        if (defaultHandler != null && defaultHandler.isHandlingCrash()) {
            crashHandling = true;
        } else {
            //check anr
            crashHandling = anrInProgress.get();
        }

        return crashHandling;
    }

    /**
     * Treats the first element of reportController's sorted session ids as the open session. It
     * returns null when none are registered, and every caller treats null as "no session open" and
     * writes nothing.
     */
    private String getCurrentSessionId() {
        SortedSet sortedset;
        String s;
        sortedset = reportController.getSessionIds();
        s = null;
        if (!sortedset.isEmpty())
            s = (String) sortedset.first();
        return s;
    }

    /**
     * getHistoricalProcessExitReasons exists only from API 30, so older devices log and return.
     * With a null package, pid 0 and max 0 the call asks for all exit records of the calling
     * package.
     */
    private void checkHistoricalExitReasons(String s) {
        int i = android.os.Build.VERSION.SDK_INT;
        if ( i < 30) {
            Logger.getLogger().v((new StringBuilder("ANR feature enabled, but device is API ")).append(i).toString());
            return;
        }
        List list = ((ActivityManager) context.getSystemService("activity")).getHistoricalProcessExitReasons(null, 0, 0);
        if (list.size() == 0) {
            Logger.getLogger().v((new StringBuilder("No ApplicationExitInfo available. Session: ")).append(s).toString());
            return;
        } else {
            // A SessionStore bound to the session being closed is built here instead of using the
            // field, so exit-info reports are attributed to that session.
            SessionStore sessionStore = new SessionStore(fileStore, s);
            CrashMetadataCache crashMetadataCache = CrashMetadataCache.create(s, fileStore, backgroundQueue);
            reportController.writeExitInfoReports(s, list, sessionStore, crashMetadataCache);
            return;
        }
    }

    /**
     * Order matters. The provider is stored first, then opening the session is queued, then the
     * process-wide uncaught handler and the native handler are set. Last, a queued job registers
     * the ANR and lag handlers. Because beginSession is queued before that job on the same
     * TaskRunner, the session is open before any ANR or lag callback can be registered.
     */
    void installHandlers(String sessionId, Thread.UncaughtExceptionHandler uncaughtExceptionHandler, SettingProvider provider) {
        this.settingProvider = provider;
        beginSession(sessionId);
        CrashExceptionHandler.Callback callback1 = new CrashExceptionHandler.Callback() {

            @Override
            public void onUncaughtException(SettingProvider settingsData, Thread thread, Throwable throwable) {
                CrashSessionManager.this.recordUncaughtException(settingsData, thread, throwable);
            }
        };
        // The new handler is given the previous default handler so it can be chained; from the
        // next line on, every uncaught exception in the process reaches it first.
        defaultHandler = new CrashExceptionHandler(callback1, provider, uncaughtExceptionHandler, nativeComponent);
        Thread.setDefaultUncaughtExceptionHandler(defaultHandler);

        nativeComponent.setNativeHandler(new CrashAnalysisNativeHandler() {

            // Hands the current session to reportController when native code reports a crash; it
            // does nothing if no session is open.
            public void onNativeCaught() {
                String currentSessionId = CrashSessionManager.this.getCurrentSessionId();
                if (currentSessionId == null) {
                    return;
                } else {
                    reportController.processSession(currentSessionId);
                    return;
                }
            }

        });

        backgroundQueue.submit(new Callable() {
            @Override
            public Void call() {

                // Acts only if the trace file exists. The flag is reset in finally so that a
                // failure in handleAnr does not leave lag and non-fatal events suppressed for
                // good.
                anrComponent.setAnrHandler(anrTrackFilePath -> {

                    File anrFile = new File(anrTrackFilePath);
                    if (anrFile.exists()) {
                        anrInProgress.set(true);
                        // Uses the elapsed-realtime clock because LagInfo intervals are compared
                        // in that same clock below.
                        anrTimestamp.set(SystemClock.elapsedRealtime());
                        try {
                            handleAnr(anrFile);

                        } catch (Exception ex) {
                            Logger.getLogger().e("An error occurred in the anr handler", ex);
                        } finally {
                            anrInProgress.set(false);
                        }
                    }
                });

                lagComponent.setLagHandler(lagInfo -> {
                    if (lagInfo == null) {
                        return;
                    }
                    // Lag events arriving while a crash or ANR is handled are dropped, not
                    // deferred.
                    if (isHandlingCrash()) {
                        //do not send now
                        return;
                    }

                    //check if is anr
                    long anrTS = anrTimestamp.get();

                    // A lag that contains an ANR is treated as that ANR. For example, a lag from
                    // 1000 to 6000 ms with an ANR stamped at 5000 is skipped, while one stamped at
                    // 7000 is reported. The comparisons are strict, so an ANR exactly at either
                    // bound does not suppress the lag.
                    if (anrTS > lagInfo.getStartElapsedRealtime()
                            && anrTS < lagInfo.getEndElapsedRealtime()) {
                        // is anr, skip lag
                        Logger.getLogger().d("skipped lag event as has handled as anr");
                        return;
                    }

                    handleLag(lagInfo);
                });

                return null;
            }
        });

    }

    /**
     * An IllegalArgumentException from reporterStore is rethrown on debuggable builds so the
     * mistake is visible. On other builds the pair is logged and dropped.
     */
    void setCustomKeyValue(final String key, final String value) {
        try {
            reporterStore.setInternalKey(key, value);
        } catch(IllegalArgumentException iae) {
            if(context != null && StringUtils.isDebuggable(context)) {
                throw iae;
            } else {
                Logger.getLogger().e("Attempting to set custom attribute with null key, ignoring.");
            }
        }
    }
    /**
     * Treats null, missing, non-regular and zero-length files alike as absent; it has the same
     * logic as isNonEmptyFile.
     */
    private static boolean hasNonEmptyFile(File file) {
        return file != null && file.exists() && file.isFile() && file.length() > 0L;
    }

    /**
     * Must run on the TaskRunner worker thread, or ensureBackgroundThread throws
     * IllegalStateException. It returns false if a crash is being handled or closing fails.
     * closeSessions(true) leaves the newest session open and closes the one after it.
     */
    boolean finalizeOpenSessions() {
        backgroundQueue.ensureBackgroundThread();
        if(isHandlingCrash()) {
            Logger.getLogger().w("Skipping session finalization because a crash has already occurred.");
            return false;
        }
        Logger.getLogger().v("Finalizing previously open sessions.");
        try {
            closeSessions(true);
        }
        catch(Exception exception) {
            Logger.getLogger().e("Unable to finalize previously open sessions.", exception);
            return false;
        }
        Logger.getLogger().v("Closed all previously open sessions.");
        return true;
    }
    /**
     * Reads the whole file as UTF-8 in 8192-char chunks. A missing or unreadable file yields null,
     * and an empty file yields an empty string; handleAnr rejects both.
     */
    private static String readFileText(File file) {
        try {
            InputStreamReader inputStreamReader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8);
            try {
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                try {
                    StringBuilder builder = new StringBuilder();
                    char[] buffer = new char[8192];
                    int read;
                    while ((read = bufferedReader.read(buffer)) != -1)
                        builder.append(buffer, 0, read);

                    String ret = builder.toString();
                    return ret;
                } finally {
                    bufferedReader.close();
                }
            } finally {
                inputStreamReader.close();
            }
        } catch (IOException e) {
            return null;
        }
    }
    /**
     * Picks the first available source. For example, with no minidump but an exit info timestamp
     * T, the result is T even if a tombstone exists. The current wall-clock time is used only when
     * all three sources are absent.
     */
    private static long getCrashTimestamp(File minidumpFile, CrashAnalysisReport.ApplicationExitInfo exitInfo, File tombstone) {

        //check minidump
        if (isNonEmptyFile(minidumpFile)) {
            return minidumpFile.lastModified();
        }

        //check exit info
        if (exitInfo != null) {
            return exitInfo.getTimestamp();
        }

        //check tombstone
        if (hasNonEmptyFile(tombstone)) {
            return tombstone.lastModified();
        }
        return System.currentTimeMillis();
    }

    private static boolean isNonEmptyFile(File file) {
        return file != null && file.exists() && file.isFile() && file.length() > 0L;
    }

    /**
     * The crash callback path is always blocking, so the crashing thread waits for the report to
     * be written.
     */
    void recordUncaughtException(SettingProvider settingProvider, final Thread thread, final Throwable ex) {
        handleUncaughtException(settingProvider, thread, ex, false);
    }

    /**
     * Synchronized so that concurrent crashing threads are handled one at a time. The timestamp is
     * taken on the caller's thread before queuing. The queued job writes the fatal report, rotates
     * the session and then chains the "crash" rule lookup and sending. When async is false the
     * caller blocks on the whole chain.
     */
    void handleUncaughtException(final SettingProvider provider, final Thread thread, final Throwable ex, final boolean async) {
        Task task;
        synchronized(this) {
            Logger.getLogger().d((new StringBuilder("Handling uncaught exception \"")).append(ex).append("\" from thread ").append(thread.getName()).toString());
            final long timestamp = System.currentTimeMillis();
            task = backgroundQueue.submitAsync(new Callable() {

                @Override
                public Task call() {
                    String currentSessionId = CrashSessionManager.this.getCurrentSessionId();
                    // With no open session the fatal exception is not written and no rotation or
                    // sending happens.
                    if (currentSessionId == null) {
                        Logger.getLogger().e("Tried to write a fatal exception while no session was open.");
                        return Tasks.forResult(null);
                    }

                    reportController.writeFatalReport(ex, thread, currentSessionId, timestamp);

                    closeCurrentSession();
                    // async is passed as the session flag, so reporterStore.startSession runs for
                    // the new session only on the non-blocking path.
                    openSession(new SessionIdGenerator().generate(), async);
                    final Executor executor = CrashSessionManager.this.backgroundQueue.getExecutor();

                    return provider.getEventRuleAsync("crash").onSuccessTask(executor, new SuccessContinuation() {

                        public Task handleRule(EventRule rule) {
                            Task task;
                            Task task1;

                            String sessionId = null;
                            if (rule == null || !rule.isEnable()) {
                                Logger.getLogger().w("Cannot send reports at crash time as crash isn't enabled");
                                task1 = Tasks.forResult(null);
                            } else {

                                // On the async path, sending is given the crashed session's id; on
                                // the blocking path it is given null.
                                if (async) {
                                    sessionId = currentSessionId;
                                }
                                task = reportController.sendReports(executor, sessionId);

                                task1 = Tasks.whenAll(new Task[]{
                                        task

                                });
                            }
                            return task1;
                        }

                        @Override
                        public Task then(Object obj) {
                            return handleRule((EventRule) obj);
                        }
                    });

                }
            });

            // Waiting keeps the crashing thread alive until the report is written and sending has
            // finished, failed, or TaskAwaiter gave up with a TimeoutException. Both failures are
            // only logged.
            if(!async) {
                try {
                    TaskAwaiter.await(task);
                } catch (TimeoutException e) {
                    Logger.getLogger().e("Cannot send reports. Timed out while fetching settings.");
                } catch (Exception exception) {
                    Logger.getLogger().e("Error handling uncaught exception", exception);
                }
            }
        }
    }


    /**
     * Called on the ANR handler's thread; writing and rotating run on backgroundQueue, awaited. If no session is
     * open, or the trace is empty or unreadable, nothing is written and the session is not
     * rotated.
     */
    void handleAnr(File anrFile) {
        Logger.getLogger().d((new StringBuilder("Handling anr for session: ")).append(getCurrentSessionId()).toString());
        // The timestamp is captured before the trace is read, so slow reading does not shift the
        // report time.
        final long timestamp = System.currentTimeMillis();
        final String currentSessionId = getCurrentSessionId();
        if (currentSessionId == null) {
            Logger.getLogger().e("Tried to write a anr while no session was open.");
            return;
        }

        // The trace is read on the ANR handler's thread, not on backgroundQueue.
        String trace = readFileText(anrFile);
        if(TextUtils.isEmpty(trace)) {
            Logger.getLogger().e("tried to read trace.anr while no data was read.");
            return;
        }

        Task anrTask = backgroundQueue.submitAsync(new Callable() {
            @Override
            public Task call() {
                reportController.writeAnrReport(trace, currentSessionId, timestamp);

                closeCurrentSession();
                openSession(new SessionIdGenerator().generate(), true);
                return Tasks.forResult(null);
            }
        });
        try {
            // Blocks until the report is written and the session rotated. Failures are logged and
            // the send step below still runs.
            TaskAwaiter.await(anrTask);
        } catch (Exception exception) {
            Logger.getLogger().e("Error handling anr", exception);
        }
        // Unlike the uncaught path, the rule lookup and sending are not awaited; this method
        // returns as soon as they are chained.
        final Executor executor = CrashSessionManager.this.backgroundQueue.getExecutor();
         settingProvider.getEventRuleAsync("crash").onSuccessTask(executor, new SuccessContinuation() {

            public Task handleRule(EventRule rule) {
                Task task;
                Task task1;

                String sessionId = null;
                if (rule == null || !rule.isEnable()) {
                    Logger.getLogger().w("Cannot send reports at crash time as crash isn't enabled");
                    task1 = Tasks.forResult(null);
                } else {

                    // sessionId is always null on this path.
                    task = reportController.sendReports(executor, sessionId);

                    task1 = Tasks.whenAll(new Task[]{
                            task

                    });
                }
                return task1;
            }

             @Override
             public Task then(Object obj) {
                 return handleRule((EventRule) obj);
             }
         });


    }

    /**
     * Runs on the lag component's callback thread and does not go through backgroundQueue. The
     * report is built as JSON and passed straight to reporter instead of being written into
     * session files; a null result from buildLagReport means nothing is reported.
     */
    void handleLag(LagInfo lagInfo) {
        Logger.getLogger().d((new StringBuilder("Handling lag for session: ")).append(getCurrentSessionId()).toString());
        final String currentSessionId = getCurrentSessionId();
        if (currentSessionId == null) {
            Logger.getLogger().e("Tried to write a lag while no session was open.");
            return;
        }
        JSONObject data = reportController.buildLagReport(lagInfo, currentSessionId, lagInfo.getStartTime());
        if (data != null) {

            // The event time and sample rate come from the LagInfo itself.
            ReportData rd = new ReportData("lag", lagInfo.getStartTime(), null, data
                    , new Sdk("4.1.0", "crashAnalysis")
                    , null, lagInfo.getSampleRate(), null, null, null, null, false, null);
            reporter.report(rd);
        }
    }

    /**
     * With no stored reports, it completes noReportsSource with false and returns an already
     * finished task. Otherwise it queues a job that waits for reportTask, whose result is read as
     * the crash EventRule, and sends only if that rule is enabled.
     */
    Task sendCachedReports(Task reportTask) {
        final Task reportTaskFinal = reportTask;

        if(!reportController.hasReports()) {
            Logger.getLogger().v("No crash reports are available to be sent.");
            noReportsSource.trySetResult(false);
            return Tasks.forResult(null);
        } else {
            Logger.getLogger().v("Crash reports are available to be sent.");
            return backgroundQueue.submitAsync(new Callable() {
                @Override
                public Task call() {
                    Logger.getLogger().d("Sending cached crash reports...");
                    final Executor executor = CrashSessionManager.this.backgroundQueue.getExecutor();
                    return reportTaskFinal.onSuccessTask(executor, new SuccessContinuation() {
                        public Task handleRule(EventRule rule) {
                            if (rule == null || !rule.isEnable()) {
                                Logger.getLogger().w("Cannot send reports at crash time as crash isn't enabled");
                                return Tasks.forResult(null);
                            } else {
                                // The returned task does not wait for sendReports;
                                // sentReportsSource is completed as soon as sending is requested.
                                reportController.sendReports(executor);
                                sentReportsSource.trySetResult(null);
                                return Tasks.forResult(null);
                            }
                        }

                        @Override
                        public Task then(Object obj) {
                            return handleRule((EventRule) obj);
                        }
                    });
                }
            });
        }
    }

    /**
     * The crash check happens when the job runs on the queue, not at call time, so an event queued
     * just before a crash is dropped.
     */
    void recordTimedEvent(long timestamp, String name) {
        final String eventNameFinal = name;
        final long timestampFinal = timestamp;
        backgroundQueue.submit(new Callable() {
            @Override
            public Void call() {
                if (!isHandlingCrash()) {
                    sessionStore.recordTimedEvent(timestampFinal, eventNameFinal);
                }
                return null;
            }
        });
    }

    /**
     * The timestamp is captured at call time, and everything else runs on the queue. The gates
     * apply in order: a CrashEventRule must exist, be enabled and hit the sample, no crash may be
     * in progress, and a session must be open. A failed gate drops the exception without writing
     * anything.
     */
    void recordNonFatalException(Thread thread, Throwable throwable) {
        final long timestamp = System.currentTimeMillis();
        final Throwable exFinal =throwable;
        final Thread threadFinal = thread;
        backgroundQueue.submitRunnable(new Runnable() {
            @Override
            public void run() {

                EventRule rule = settingProvider.getEventRuleSync("crash");
                if (!(rule instanceof CrashEventRule)) {
                    Logger.getLogger().d("give up record custom exception as no rule");
                    return;
                }

                if (!rule.isEnable()) {
                    Logger.getLogger().d("give up record custom exception as not enable");
                    return;
                }
                double rate = rule.getSampleRate();
                CrashEventRule crashEventRule = (CrashEventRule) rule;

                // The override replaces the rule's base rate. For example, a base rate of 0.1 with
                // an override of 1.0 samples at 1.0.
                if (crashEventRule.getSampleRateOverride() != null) {
                    rate = crashEventRule.getSampleRateOverride();
                }
                boolean hitSample = SampleUtils.INSTANCE.hitSample(rate);
                if (!hitSample) {
                    Logger.getLogger().d("give up record custom exception as not hit sample");
                    return;
                }

                if (isHandlingCrash()) {
                    return;
                }

                String currentSessionId = getCurrentSessionId();
                if (currentSessionId == null) {
                    Logger.getLogger().w("Tried to write a non-fatal exception while no session was open.");
                    return;
                }
                reportController.writeNonFatalReport(exFinal, threadFinal, currentSessionId, timestamp);


                // reportController decides from the session and the rule's custom tag whether to
                // send now. If it does, the session is rotated first so new events go to a fresh
                // session. Otherwise the report stays in the current session.
                if (reportController.shouldReport(currentSessionId, crashEventRule.getCustomTag())) {
                    closeCurrentSession();
                    openSession(new SessionIdGenerator().generate(), true);
                    reportController.sendReports(backgroundQueue.getExecutor(), null);
                }

            }
        });
    }


    /**
     * Only urgent exceptions are rate limited, and the check runs on the caller's thread before
     * anything is queued. A dropped urgent exception that asks to quit still exits the app.
     */
    void recordException(final ExceptionModel model) {
        final long timestamp = System.currentTimeMillis();
        if ((model.isUrgent())) {
            if (isExceptionRateLimited(System.currentTimeMillis())) {
                Logger.getLogger().d((new StringBuilder("Dropping log exception due to queue being full: ")).append(getCurrentSessionId()).toString());
                if (model.isQuitApp()) {
                    AppLifecycleSubject.getInstance().exitApp();
                }
                return;
            }
        }

        backgroundQueue.submitRunnable(new Runnable() {
            @Override
            public void run() {

                EventRule rule = settingProvider.getEventRuleSync("crash");
                if (!(rule instanceof CrashEventRule)) {
                    Logger.getLogger().d("give up record custom exception as no rule");
                    return;
                }

                if (!rule.isEnable()) {
                    Logger.getLogger().d("give up record custom exception as not enable");
                    return;
                }
                double rate = rule.getSampleRate();
                CrashEventRule crashEventRule = (CrashEventRule) rule;

                if (crashEventRule.getSampleRateOverride() != null) {
                    rate = crashEventRule.getSampleRateOverride();
                }
                boolean hitSample = SampleUtils.INSTANCE.hitSample(rate);
                if (!hitSample) {
                    Logger.getLogger().d("give up record custom exception as not hit sample");
                    return;
                }

                if (isHandlingCrash()) {
                    return;
                }

                String currentSessionId = getCurrentSessionId();
                if (currentSessionId == null) {
                    Logger.getLogger().w("Tried to write exception while no session was open.");
                    return;
                }
                reportController.writeCustomReport(model, currentSessionId, timestamp);
                // Urgent reports always rotate the session. If the app is to quit it exits instead
                // of sending; otherwise sending starts at once.
                if (model.isUrgent()) {

                    closeCurrentSession();
                    openSession(new SessionIdGenerator().generate(), true);

                    if (model.isQuitApp()) {
                        AppLifecycleSubject.getInstance().exitApp();
                    } else {
                        reportController.sendReports(backgroundQueue.getExecutor(), null);
                    }

                } else {
                    // A non-urgent exception that quits exits without rotating or sending.
                    if (model.isQuitApp()) {
                        AppLifecycleSubject.getInstance().exitApp();
                        return;
                    }

                    if (reportController.shouldReport(currentSessionId, crashEventRule.getCustomTag())) {
                        closeCurrentSession();
                        openSession(new SessionIdGenerator().generate(), true);
                        reportController.sendReports(backgroundQueue.getExecutor(), null);
                    }
                }

            }
        });
    }



    void setCustomAttributeList(List attribList) {
        reporterStore.setExceptions(attribList);
    }

    /**
     * It has the same debuggable-only rethrow rule as setCustomKeyValue.
     */
    void setCustomAttribute(final String key, final String value) {
        try {
            reporterStore.setCustomKey(key, value);
        } catch(IllegalArgumentException iae) {
            if(context != null && StringUtils.isDebuggable(context)) {
                throw iae;
            } else {
                Logger.getLogger().e("Attempting to set custom attribute with null key, ignoring.");
            }
        }
    }

    void setCustomAttributeMap(Map keysAndValues) {
        reporterStore.setCustomKeys(keysAndValues);
    }

    /**
     * Opening is queued with the flag false, so reporterStore.startSession is not called for the
     * session started here.
     */
    void beginSession(final String sessionIdentifier) {
        backgroundQueue.submit(new Callable() {

            @Override
            public Void call() {
                openSession(sessionIdentifier, false);
                return null;
            }
        });
    }

    /**
     * The ANR and native components are prepared for the new id before it is registered, so their
     * capture files belong to this session. reporterStore.startSession runs only when hasSect is
     * true and the id is non-null. hasSect is unboxed, so callers pass literal booleans.
     */
    private void openSession(String sessionId, Boolean hasSect) {

        long sessionStartTime = System.currentTimeMillis();
        Logger.getLogger().d((new StringBuilder("Opening a new session with ID ")).append(sessionId).toString());
        anrComponent.prepareAnrSession(sessionId);
        nativeComponent.prepareNativeSession(sessionId);

        if (hasSect && sessionId != null) {
            reporterStore.startSession(context, sessionId);
        }
        sessionStore.setCurrentSession(sessionId);
        reportController.registerSession(sessionId, sessionStartTime);
    }

    void closeCurrentSession() {
        closeSessions(false);
    }

    /**
     * When finalizing, index 0 is kept as the live session and index 1 is closed, so at least two
     * ids are needed. Otherwise index 0 is closed and one id is enough. For example, ids [s2, s1]
     * with finalizing true process s1 and pass s2 as the previous id. Only one session is handled
     * per call.
     */
    private void closeSessions(boolean finalizingSessions) {

        List reportSessionIds = new ArrayList (reportController.getSessionIds());

        if (reportSessionIds.size() <= (finalizingSessions ? 1 : 0)) {
            Logger.getLogger().v("No open sessions to be closed.");
            return;
        }
        String oldSessionId = (String) reportSessionIds.get(finalizingSessions ? 1 : 0);

        // without ANR detection, fall back to the exit reasons recorded by the system
        if (!anrComponent.isAnrDetectedSupported()) {
            checkHistoricalExitReasons(oldSessionId);
        }

        // write a native crash report if the session has native crash data
        if (nativeComponent.hasCrashDataForSession(oldSessionId)) {
            writeNativeEvent(oldSessionId);
        }

        // prevSessionId is non-null only when finalizing, in which case it is the session left
        // open.
        String prevSessionId = finalizingSessions ? (String) reportSessionIds.get(0) : null;

        reportController.closeSession(System.currentTimeMillis(), -1L, prevSessionId);
    }

    /**
     * True only when all three sources are absent; a single non-empty minidump, an exit info
     * object or a non-empty tombstone makes it false.
     */
    private static boolean hasNoNativeCrash(File minidump, com.aliyun.emas.apm.crash.internal.model.CrashAnalysisReport.ApplicationExitInfo applicationExitInfo, File tombstoneProto) {
        return !isNonEmptyFile(minidump) && applicationExitInfo == null && !hasNonEmptyFile(tombstoneProto);
    }

    /**
     * Always lists eight payloads and adds a tombstone payload only when there is no exit info. A
     * missing or empty minidump or tombstone is passed as a null file, while the other files are
     * passed as the provider returns them.
     */
    static List buildNativeFileList(NativeSessionFileProvider nativeSessionFileProvider, com.aliyun.emas.apm.crash.internal.model.CrashAnalysisReport.ApplicationExitInfo applicationExitInfo) {
        List list = new ArrayList();
        list.add(new GzipFilePayload("crash_meta_file", "metadata", nativeSessionFileProvider.getMetadataFile()));
        list.add(buildMinidumpFile(nativeSessionFileProvider));
        list.add(new GzipFilePayload("crash_memory_file", "meminfo", nativeSessionFileProvider.getMeminfoFile()));
        list.add(new GzipFilePayload("crash_status_info", "status", nativeSessionFileProvider.getStatusFile()));
        list.add(new GzipFilePayload("crash_logcat", "logcat", nativeSessionFileProvider.getLogcatFile()));
        list.add(new GzipFilePayload("crash_maps", "maps", nativeSessionFileProvider.getMapsFile()));
        list.add(new GzipFilePayload("crash_fds", "fds", nativeSessionFileProvider.getFdsFile()));
        list.add(new GzipFilePayload("crash_java_stack", "javastack", nativeSessionFileProvider.getJavaStackFile()));

        if (applicationExitInfo == null) {
            File tombStone = nativeSessionFileProvider.getTombstoneInfoFile();
            list.add(new GzipFilePayload("crash_tombstone_info", "tombstone", !hasNonEmptyFile(tombStone)
                    ? null
                    : tombStone));
        }

        return list;
    }

    private static PayloadFile buildMinidumpFile(NativeSessionFileProvider nativeSessionFileProvider) {

        File minidump = nativeSessionFileProvider.getMinidumpFile();
        return new GzipFilePayload("minidump_file", "minidump", !isNonEmptyFile(minidump)
                ? null
                : minidump);
    }


    /**
     * Keeps at most the last ten recorded times and rejects a new urgent exception if the oldest
     * of them is under 60000 ms old; a rejected time is not recorded. For example, with ten
     * exceptions at 0 to 9 s, one at 30 s is dropped (a 30000 ms gap), while one at 61 s is
     * allowed and appended, and the next call trims the 0 s entry. Callers pass wall-clock time.
     */
    private synchronized boolean isExceptionRateLimited(long timestamp) {
        if (exceptionTimestamps.size() >= 10) {
            for(; exceptionTimestamps.size() > 10; exceptionTimestamps.pollFirst());
            Long tenthExceptionTimestamp = (Long)exceptionTimestamps.peekFirst();
            if(tenthExceptionTimestamp != null) {
                long diff = timestamp - tenthExceptionTimestamp.longValue();
                if (diff < 60000L) {
                    return true;
                }
            }
        }
        exceptionTimestamps.addLast(timestamp);
        return false;

    }

    /**
     * On each connectivity broadcast it stores the network type and subtype as an ErrorInfo name
     * and value in reporterStore's metadata, replacing it on every change. The context parameter
     * is used instead of the field.
     */
    void registerConnectivityReceiver(Context context) {
        BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String networkType = DeviceInfo2.getNetworkType(context);
                String networkSubtype = DeviceInfo2.getNetworkSubtype(context);
                ErrorInfo error = new ErrorInfo();
                error.setName(networkType);
                error.setValue(networkSubtype);
                reporterStore.setMetadata(error);
            }
        };

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        context.registerReceiver(connectivityReceiver, intentFilter);

    }
}
