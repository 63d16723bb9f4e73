/*
 * Keeps events on disk grouped by session and turns finished sessions into reports that are sent
 * through the reporter. Cleanup, event writes and reporting run on the executor inside syncLock,
 * so they never overlap. The greatest session directory name is the session new events go to;
 * cleanUpSessions synthesizes and deletes sessions, reportPendingSessions uploads the resulting
 * report files, and a new session id is started once the newest session has been finalised.
 * Subclasses supply the sdk, the event id and the payload built from each stored report.
 */
package com.aliyun.emas.apm.session;

import android.content.Context;
import android.text.TextUtils;

import com.aliyun.emas.apm.ApmOptions;
import com.aliyun.emas.apm.ApmSession;
import com.aliyun.emas.apm.CustomKeyValueCache;
import com.aliyun.emas.apm.SessionFileStore;
import com.aliyun.emas.apm.StartupTime;
import com.aliyun.emas.apm.UserAccount;
import com.aliyun.emas.apm.keyvalue.CustomKeyValue;
import com.aliyun.emas.apm.logger.Logger;
import com.aliyun.emas.apm.report.ReportData;
import com.aliyun.emas.apm.report.Reporter;
import com.aliyun.emas.apm.report.Sdk;
import com.aliyun.emas.apm.settings.SettingProvider;
import com.aliyun.emas.apm.util.ProductSessionId;

import java.io.File;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * SessionController is responsible for writing and reading sessions to Android's file system.
 */
public abstract class SessionController {
  /**
   * Session directories and report files last modified more than seven days ago are deleted
   * without being sent.
   */
  private static final long MAX_REPORT_AGE_MILLIS = TimeUnit.DAYS.toMillis(7L);

  private final Object syncLock = new Object();
  protected final SettingProvider mSettingProvider;
  private final ExecutorService executor;
  private final Reporter reporter;
  /**
   * File paths with an upload in flight; adding a path that is already present fails, which stops
   * the same report being sent twice before the first upload completes.
   */
  private final Set reportingPaths = Collections.synchronizedSet(new HashSet()); // { String }
  private final SessionFileStore fileStore;
  private final SessionReportStore reportStore;
  private final Logger logger;

  /**
   * The user last written with an event; compared against the current account to detect a user
   * switch.
   */
  private String userId;
  private String userNick;

  public SessionController(
      final Context context,
      final ApmOptions options,
      final ApmSession session,
      final StartupTime appStartupTime,
      final String sessionRelativePath,
      final Logger logger,
      final Reporter reporter,
      final SettingProvider provider,
      final ExecutorService executor) {
    this.reporter = reporter;
    this.executor = executor;
    this.mSettingProvider = provider;
    this.logger = logger;
    this.fileStore = new SessionFileStore(context, sessionRelativePath);
    this.reportStore =
        new SessionReportStore(
            context, options, fileStore, session, appStartupTime, logger, this);
    final UserAccount userAccount = UserAccount.INSTANCE;
    this.userId = userAccount.getUserId();
    this.userNick = userAccount.getUserNick();

    // A fresh session is created before cleanup runs, and the launch cleanup leaves the newest
    // session alone, so events from this launch land in it while older sessions are finalised.
    startNewSessionId();

    executor.execute(
        () -> {
          synchronized (syncLock) {
            cleanUpSessions(true);
            reportPendingSessions();
          }
        });
  }

  /**
   * Count of event files in one session that triggers finalising it; checked after each event
   * write.
   */
  public int getReportThreshold() {
    return 8;
  }

  /**
   * Finalises the newest session if it has events and then starts a new one; if the newest session
   * has no events it is kept and reused.
   */
  public void closeSession() {
    executor.execute(
        () -> {
          synchronized (syncLock) {
            if (cleanUpSessions(false)) {
              startNewSessionId();
            }
            reportPendingSessions();
          }
        });
  }

  private SortedSet sortedSessionIds() {
    final Set list = fileStore.listSessionIds();
    // Reverse natural order, so first() is the greatest id.
    return new TreeSet(list).descendingSet();
  }

  private void reportPendingSessions() {
    if (reportStore.hasPendingReports()) {
      final List<ReportWithSession> reportWithSessions = reportStore.loadReports();

      for (final ReportWithSession reportWithSession : reportWithSessions) {
        if (reportWithSession.reportFile != null && reportWithSession.reportFile.exists()) {
          // A null payload skips the report but leaves its file in place for a later pass.
          final JSONObject report = generatePayload(reportWithSession);
          if (null == report) {
            continue;
          }
          final long lastModified = reportWithSession.reportFile.lastModified();
          // A lastModified of 0, which File returns when the time is unknown, never counts as too
          // old.
          if (lastModified > 0
              && System.currentTimeMillis() - lastModified > MAX_REPORT_AGE_MILLIS) {
            reportWithSession.reportFile.delete();
            continue;
          }
          final String filePath = reportWithSession.reportFile.getAbsolutePath();
          if (!reportingPaths.add(filePath)) {
            continue;
          }
          // The listener runs on the executor, outside syncLock; it deletes the file named in the
          // result only when the upload reports success, and releases the path either way so a
          // failed report can be sent again on a later pass.
          this.reporter
              .report(
                  new ReportData(
                      getEventId(),
                      System.currentTimeMillis(),
                      reportWithSession.start,
                      report,
                      reportWithSession.sdk,
                      reportWithSession.appInfo,
                      (float) reportWithSession.sampleRate,
                      reportWithSession.launchSession,
                      reportWithSession.reportFile,
                      reportWithSession.deviceInfo,
                      null,
                      false,
                      reportWithSession.user))
              .addOnCompleteListener(
                  executor,
                  task1 -> {
                    if (task1.isSuccessful()
                        && task1.getResult() != null
                        && task1.getResult().getSuccess()) {
                      final File file = task1.getResult().getFile();
                      if (file != null) {
                        file.delete();
                      }
                    }

                    reportingPaths.remove(filePath);
                  });
        }
      }
    }
  }

  /**
   * True only for the newest session while it has no event files; cleanup skips such a session and
   * it stays in use.
   */
  private boolean isActiveSession(final String latestId, final String sessionId) {
    return latestId != null
        && latestId.equals(sessionId)
        && !reportStore.hasEvents(sessionId);
  }

  /**
   * The id is not stored; later code finds the current session again as the greatest directory
   * name through latestSessionId.
   */
  private void startNewSessionId() {
    final String sessionId = new ProductSessionId().getSessionId();
    fileStore.getSessionDir(sessionId);
  }

  private String latestSessionId() {
    final SortedSet sessions = sortedSessionIds();
    return sessions.isEmpty() ? null : (String) sessions.first();
  }

  /**
   * Synthesizes reports for stored sessions and deletes their directories. Sessions older than
   * the maximum report age are deleted without a report.
   *
   * @return true if a new session id should be started, false otherwise.
   */
  private boolean cleanUpSessions(final boolean executedByLaunch) {
    final Set<String> sessions = sortedSessionIds();
    final String currentSessionId = latestSessionId();

    // At launch the newest session is the one just created, so it is excluded and the method
    // always returns false.
    if (executedByLaunch && currentSessionId != null) {
      sessions.remove(currentSessionId);
    }

    boolean hasActiveSessionWithoutEvents = false;

    // Example: with sessions B (newest, no events) and A (older, with events), A gets a report and
    // is deleted while B is skipped, so the method returns false and B stays current; had B
    // events, it would be finalised too and the method would return true.
    for (final String sessionId : sessions) {
      if (isActiveSession(currentSessionId, sessionId)) {
        hasActiveSessionWithoutEvents = true;
        continue;
      }

      final File sessionDir = fileStore.getSessionDir(sessionId);
      final long modified = sessionDir.lastModified();
      // A directory older than seven days is deleted unreported; otherwise synthesizeReport runs
      // and the directory is deleted even when no report file comes out, as for a session without
      // events.
      if (modified > 0 && System.currentTimeMillis() - modified > MAX_REPORT_AGE_MILLIS) {
        fileStore.deleteSession(sessionId);
        continue;
      }

      /* Synthesize a report from the info that we saved. */
      reportStore.synthesizeReport(sessionId);
      /* Delete the directory that holds unfinalized report artifacts. */
      fileStore.deleteSession(sessionId);
    }

    return !executedByLaunch && !hasActiveSessionWithoutEvents;
  }

  protected abstract Sdk getSdk();

  protected abstract void persistAppExecution(JSONObject appExecution);

  protected abstract JSONObject generatePayload(ReportWithSession report);

  protected abstract String getEventId();

  /**
   * Attaches the current cached global attributes and serializes on the caller's thread, so the
   * JSON reflects the event at this moment; only the write is deferred to the executor.
   */
  public void persistEvent(final Event event, final double sampleRate) {
    final List<CustomKeyValue> attributes = CustomKeyValueCache.getInstance().getCachedCustomKeyValues();
    event.setGlobalAttributes(attributes);
    try {
      persistEvent(event.getName(), event.toJson(), sampleRate);
    } catch (JSONException ex) {
      logger.d("persist " + event.getName() + " event failed", ex);
    }
  }
  /**
   * Adds a internal event to internal storage along with all associated data and executions.
   *
   * @param eventName The name of internal event being added.
   * @param eventJson The JSON representation of the event.
   */
  public void persistEvent(final String eventName, final JSONObject eventJson, final double sampleRate) {
    executor.execute(
        new Runnable() {
          @Override
          public void run() {
            synchronized (syncLock) {
              // If the account changed since the last write, sessions are finalised and reported
              // under the old user before this event is stored, so the previous user's events go
              // into their own report.
              final UserAccount userAccount = UserAccount.INSTANCE;
              final String tempUserId = userAccount.getUserId();
              final String tempUserNick = userAccount.getUserNick();
              if (userChanged(tempUserId, tempUserNick)) {
                if (cleanUpSessions(false)) {
                  startNewSessionId();
                }
                reportPendingSessions();
              }

              logger.d("persist " + eventName + ":" + String.valueOf(eventJson));
              final boolean requiresClean =
                      reportStore.persistEvent(eventName, latestSessionId(), eventJson);
              // The user is recorded only after the event is written, so the next call compares
              // against this user.
              userId = tempUserId;
              userNick = tempUserNick;
              // Writes execution metadata only when the session has none yet, so the user and
              // sample rate of a session's first write are the ones reported.
              reportStore.writeAppExecution(eventName, latestSessionId(), userId, userNick, sampleRate);
              // Reaching the threshold (8 event files unless overridden) finalises the session
              // and, since it now has events, starts a new one.
              if (requiresClean) {
                if (cleanUpSessions(false)) {
                  startNewSessionId();
                }
                reportPendingSessions();
              }
            }
          }
        });
  }

  /**
   * TextUtils.equals treats two nulls as equal, so a user who stays logged out is not a change.
   */
  private boolean userChanged(String tempUserId, String tempUserNick) {
    return !TextUtils.equals(userId, tempUserId) || !TextUtils.equals(userNick, tempUserNick);
  }

}
