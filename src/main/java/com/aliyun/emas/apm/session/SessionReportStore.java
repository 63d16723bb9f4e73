/*
 * Reads and writes the files inside session directories: one numbered file per event, one
 * app_execution file per session, and a report file that combines them. synthesizeReport merges a
 * session's event files with its app_execution JSON into an object with events and execution keys,
 * and loadReports parses those report files back into ReportWithSession objects for upload. The
 * controller supplies the report threshold, the sdk and the hook that sees each new execution
 * object.
 */
package com.aliyun.emas.apm.session;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.aliyun.emas.apm.ApmOptions;
import com.aliyun.emas.apm.ApmSession;
import com.aliyun.emas.apm.CollectionConfig;
import com.aliyun.emas.apm.SessionFileStore;
import com.aliyun.emas.apm.StartupTime;
import com.aliyun.emas.apm.logger.Logger;
import com.aliyun.emas.apm.report.AppInfo;
import com.aliyun.emas.apm.report.DeviceInfo;
import com.aliyun.emas.apm.report.Sdk;
import com.aliyun.emas.apm.util.AppUtils;
import com.aliyun.emas.apm.util.DeviceUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Stores the completed internal artifacts for a session to a finalised report. */
public class SessionReportStore {
  /**
   * Matches event files by the name prefix that eventFileName writes.
   */
  private static final FilenameFilter EVENT_FILE_FILTER =
      (dir, name) -> name.startsWith("event");

  /**
   * Sorts descending by file name, so loadReports returns the greatest names first.
   */
  private static final Comparator REVERSE_FILE_NAME_ORDER =
      (Comparator<File>) (lhs, rhs) -> rhs.getName().compareTo(lhs.getName());

  private final ApmOptions options;
  private final Context context;
  private final SessionFileStore fileStore;
  private final ApmSession session;
  private final StartupTime startupTime;
  /**
   * Shared by all sessions and starting at 0 for each store instance, so event numbers are not
   * reset when a new session starts.
   */
  private final AtomicInteger eventCounter = new AtomicInteger(0);
  private final Logger logger;
  private final SessionController controller;

  public SessionReportStore(
      final Context context,
      final ApmOptions options,
      final SessionFileStore fileStore,
      final ApmSession session,
      final StartupTime startupTime,
      final Logger logger,
      final SessionController controller) {
    this.context = context;
    this.options = options;
    this.fileStore = fileStore;
    this.session = session;
    this.startupTime = startupTime;
    this.logger = logger;
    this.controller = controller;
  }

  public void synthesizeReport(final String sessionId) {
    final List<File> eventFiles = fileStore.listFiles(sessionId, EVENT_FILE_FILTER);

    /* Do not report any events if there are no internal events associated with the session */
    if (eventFiles.isEmpty()) {
      return;
    }

    logger.d("Synthesizing report for session " + sessionId);
    // Zero-padded names make this path sort match write order.
    Collections.sort(eventFiles);

    final JSONArray events = new JSONArray();

    // An unreadable or invalid event file is logged and skipped; the others still go into the
    // report.
    for (final File eventFile : eventFiles) {
      try {
        final String fileContents = readFile(eventFile);
        final JSONObject eventJson = new JSONObject(fileContents);
        events.put(eventJson);
      } catch (final IOException | JSONException ex) {
        logger.w("Could not add event to report for " + eventFile, ex);
      }
    }
    /* Check that at least one event was added */
    if (events.length() <= 0) {
      return;
    }
    final JSONObject report = new JSONObject();
    final File report_file = fileStore.getReportFile(sessionId);
    try {
      // A report is written only with valid execution metadata; otherwise the method returns, and
      // since cleanup then deletes the session, its events are not reported.
      final File appExecutionFile = fileStore.getSessionFile(sessionId, "app_execution");
      if (!appExecutionFile.exists()) {
        logger.w("Missing app execution for session " + sessionId + ", skip report.");
        return;
      }
      final String appExecuteStr = readFile(appExecutionFile);
      if (TextUtils.isEmpty(appExecuteStr)) {
        logger.w("Empty app execution for session " + sessionId + ", skip report.");
        return;
      }
      JSONObject appExecutionJson;
      try {
        appExecutionJson = new JSONObject(appExecuteStr);
      } catch (JSONException jsonException) {
        logger.w("Invalid app execution for session " + sessionId + ", skip report.", jsonException);
        return;
      }
      report.put("events", events);
      report.put("execution", appExecutionJson);
      if (report.length() <= 0) {
        logger.d("Empty report for session " + sessionId + ", skip report.");
        return;
      }
      // Overwrites any existing report file for the session.
      writeFile(report_file, report.toString());
    } catch (IOException | JSONException ex) {
      logger.w("Could not synthesize report file for " + report_file, ex);
    }
  }

  /**
   * Write the execution metadata artifact for the session to the session directory.
   *
   * @param sessionId = The session ID for the session that the execution metadata is written to. If
   *     this is null, this write is skipped.
   */
  public void writeAppExecution(final String eventName, final String sessionId, final String userId, final String userNick, final double sampleRate) {
    // Returns early when the session already has a non-empty app_execution file, so the first
    // write for a session is kept for its whole life.
    if (null == sessionId) {
      return;
    }
    final File appExeFile = fileStore.getSessionFile(sessionId, "app_execution");
    if (appExeFile.exists() && appExeFile.length() > 0) {
      return;
    }
    final AppUtils appUtils = AppUtils.INSTANCE;
    final AppInfo appInfo =
        new AppInfo(
            context.getPackageName(), appUtils.getVersionName(context), appUtils.getVersionCode(context), options.getChannel());
    final String launchSession = session.getSessionId();
    final long start = startupTime.getEpochMillis();
    JSONObject appExecution = new JSONObject();

    try {
      appExecution.put("sdk", controller.getSdk().toJson());
      appExecution.put("app", appInfo.toJson());
      appExecution.put("launchSession", launchSession);
      appExecution.put("launchTime", start);
      // Model, OS version and screen resolution become empty strings when CollectionConfig turns
      // off their collection.
      final DeviceInfo deviceInfo =
              new DeviceInfo(
                      Build.BRAND,
                      CollectionConfig.getInstance().isCollectDeviceModel() ? Build.MODEL : "",
                      CollectionConfig.getInstance().isCollectOsVersion() ? Build.VERSION.RELEASE : "",
                      DeviceUtils.INSTANCE.getLanguage(),
                      CollectionConfig.getInstance().isCollectScreenResolution() ?
                              DeviceUtils.INSTANCE.getResolution(context) : "",
                      DeviceUtils.INSTANCE.getDeviceArchitecture(),
                      DeviceUtils.INSTANCE.getDeviceCores(),
                      DeviceUtils.INSTANCE.calculateTotalRamInBytes(context),
                      DeviceUtils.INSTANCE.getDiskSpace(),
                      DeviceUtils.INSTANCE.isEmulator(context),
                      DeviceUtils.INSTANCE.getDeviceState(context),
              "",
              "",
              DeviceUtils.INSTANCE.isRooted(context));
      appExecution.put("device", deviceInfo.toJson());
      appExecution.put("user", userJson(userId, userNick));
      appExecution.put("sampleRate", sampleRate);
      // Gives the subclass the filled object before it is written.
      controller.persistAppExecution(appExecution);
    } catch (final JSONException ex) {
      logger.w("Could not serialize " + eventName + " app execution for session " + sessionId, ex);
    }
    // Runs even after a serialization failure, so whatever fields were put before the failure are
    // still written.
    try {
      writeFile(appExeFile, appExecution.toString());
    } catch (final IOException ex) {
      logger.w("Could not persist " + eventName + " app execution for session " + sessionId, ex);
    }
  }

  /**
   * Loads all the available reports.
   *
   * @return A list of available reports for all finalised and cleaned up sessions.
   */
  public List loadReports() {
    final List<File> files = listReportFiles();
    final List reports = new ArrayList();

    for (final File file : files) {
      try {
        // Any read or parse failure, including a missing key such as sampleRate, deletes the
        // report file so it is not tried again.
        final JSONObject object = new JSONObject(readFile(file));
        final ReportWithSession reportWithSession = new ReportWithSession();
        reportWithSession.events = object.getJSONArray("events");
        reportWithSession.reportFile = file;
        final JSONObject executionJson = object.getJSONObject("execution");
        reportWithSession.sdk = Sdk.Companion.fromJson(executionJson.getJSONObject("sdk"));
        reportWithSession.appInfo = AppInfo.Companion.fromJson(executionJson.getJSONObject("app"));
        reportWithSession.start = executionJson.getLong("launchTime");
        reportWithSession.launchSession = executionJson.getString("launchSession");
        reportWithSession.deviceInfo = DeviceInfo.Companion.fromJson(executionJson.getJSONObject("device"));
        reportWithSession.executionJson = executionJson;
        reportWithSession.user = executionJson.getJSONObject("user");
        reportWithSession.sampleRate = executionJson.getDouble("sampleRate");

        reports.add(reportWithSession);
      } catch (final IOException | JSONException ex) {
        logger.w("Could not load report file " + file + "; deleting", ex);
        file.delete();
      }
    }

    return reports;
  }

  /**
   * Checks if a session has reached the controller's report threshold.
   *
   * @param sessionId - the session in question
   * @return true if the session has reached the count threshold, and false otherwise
   */
  private boolean hasReachedThreshold(final String sessionId) {
    // Counts this session's event files; with a threshold of 8, writing the eighth file makes this
    // true.
    return fileStore.listFiles(sessionId, SessionReportStore::isEventFile).size()
        >= controller.getReportThreshold();
  }

  private JSONObject userJson(final String userId, final String userNick) throws JSONException {
    final JSONObject userObject = new JSONObject();
    // Both keys are written, with an empty string for a missing one, as soon as either value is
    // set; with neither the object stays empty but is still present, which loadReports needs.
    if (!TextUtils.isEmpty(userId) || !TextUtils.isEmpty(userNick)) {
      userObject.put("id", TextUtils.isEmpty(userId) ? "" : userId);
      userObject.put("nick", TextUtils.isEmpty(userNick) ? "" : userNick);
    }
    return userObject;
  }

  private List listReportFiles() {
    final List reports = fileStore.listSessionFiles();
    Collections.sort(reports, REVERSE_FILE_NAME_ORDER);
    return reports;
  }

  /**
   * Checks whether there are any session reports on the system
   *
   * @return true if any exist, and false otherwise.
   */
  public boolean hasPendingReports() {
    return !fileStore.listSessionFiles().isEmpty();
  }

  private static void writeFile(final File outputFile, final String contents) throws IOException {
    // Opens without append, so existing contents are replaced; text is UTF-8 and the stream is
    // closed by try-with-resources.
    try (final OutputStreamWriter out =
             new OutputStreamWriter(new FileOutputStream(outputFile), StandardCharsets.UTF_8)) {
      out.write(contents);
      out.flush();
    }
  }

  /**
   * Persists a session event to internal storage.
   *
   * @param eventName The name of internal event being persisted
   * @param sessionId The session ID of the session that the event belongs to
   */
  public boolean persistEvent(
      final String eventName,
      final String sessionId,
      final JSONObject eventJson) {
    if (sessionId == null) {
      logger.e("Tried to write " + eventName + " event while no session was open");
      return false;
    }

    if (eventJson == null) {
      logger.e("Tried to write null " + eventName + " event");
      return false;
    }

    // The counter is consumed before the write, so a failed write leaves a gap in the numbering,
    // which does not affect sort order.
    final String eventFile = eventFileName(eventCounter.getAndIncrement());

    try {
      final File event_file = fileStore.getSessionFile(sessionId, eventFile);
      writeFile(event_file, eventJson.toString());
      // True only after a successful write that brings the session to the threshold; the
      // controller then finalises the session.
      return hasReachedThreshold(sessionId);
    } catch (final IOException ex) {
      logger.w("Could not persist " + eventName + " event for session " + sessionId, ex);
    }
    return false;
  }

  public boolean hasEvents(final String sessionId) {
    final List eventFiles = fileStore.listFiles(sessionId, EVENT_FILE_FILTER);
    return !eventFiles.isEmpty();
  }

  private static String readFile(final File file) throws IOException {
    final byte[] buffer = new byte[8192];
    final ByteArrayOutputStream bos = new ByteArrayOutputStream();
    try (final FileInputStream fis = new FileInputStream(file)) {
      // Copies 8 KB chunks until read reports the end of the file, then decodes all bytes as UTF-8
      // at once so multibyte characters split across chunks stay intact.
      for (int len = -1; (len = fis.read(buffer)) > 0; ) {
        bos.write(buffer, 0, len);
      }
      return new String(bos.toByteArray(), StandardCharsets.UTF_8);
    }
  }

  private static String eventFileName(final int order) {
    // Zero-padded to ten digits so string order equals numeric order: 7 becomes event0000000007
    // and 12 becomes event0000000012, which sorts after it.
    return "event" + String.format(Locale.US, "%010d", order);
  }

  /**
   * Same prefix test as EVENT_FILE_FILTER, used as a method reference for the threshold count.
   */
  private static boolean isEventFile(File dir, String name) {
    return name.startsWith("event");
  }
}
