/*
 * Supplies event rules to the rest of the SDK by holding the current Settings, filled first from
 * the on-disk cache and then from a synchronous network request. init runs on the executor: it
 * registers the transform for the "setting" rule, loads cached settings, then fetches remote ones;
 * setExecutor must be called before init or any async lookup. Each applied Settings replaces the
 * current one, and the first one also completes a task that async lookups wait on. The "setting"
 * rule decides whether a periodic report trigger refetches settings.
 */
package com.aliyun.emas.apm.settings;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

import com.aliyun.emas.apm.ApmOptions;
import com.aliyun.emas.apm.DefaultEventRuleTransform;
import com.aliyun.emas.apm.IntervalEventRule;
import com.aliyun.emas.apm.logger.Logger;
import com.aliyun.emas.apm.report.ReportData;
import com.aliyun.emas.apm.report.ReportTrigger;
import com.aliyun.emas.apm.report.Reporter;
import com.aliyun.emas.apm.report.Sdk;
import com.aliyun.emas.apm.report.TriggerType;
import com.aliyun.emas.apm.util.ProcessUtils;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingsController implements SettingProvider {

    private final Application application;
    /**
     * Null until the first settings are applied; readers then see whichever Settings was applied
     * last.
     */
    private final AtomicReference<Settings> settingsRef = new AtomicReference<>();
    /**
     * Never replaced, so its task completes once, with the first applied Settings; later
     * trySetResult calls have no effect.
     */
    private final AtomicReference<TaskCompletionSource<Settings>> settingsTaskRef = new AtomicReference<>(new TaskCompletionSource<>());
    private final ApmOptions apmOptions;
    private final Logger logger;
    private final Reporter reporter;
    /**
     * Fallback holding only the enabled crash and startup rules, applied only if nothing else has
     * been, and returned by getEventRules before any settings exist.
     */
    private final Settings defaultSettings;
    private SettingsCache cache;
    private Executor executor;
    /**
     * Registered with the reporter only while the "setting" rule is an enabled IntervalEventRule;
     * each periodic firing refetches remote settings, which re-evaluates that rule.
     */
    private ReportTrigger reportTrigger = new ReportTrigger() {

        @Override
        public String name() {
            return "setting";
        }

        @Override
        public void onReportTrigger(TriggerType triggerType) {
            if (triggerType == TriggerType.PERIODIC) {
                fetchRemoteSettings();
            }

        }

    };

    public SettingsController(Context context, ApmOptions options,
                              Logger logger, Reporter reporter) {
        // Stores the application-level object whichever kind of context is passed in.
        if (context instanceof Application) {
            this.application = (Application) context;
        } else {
            this.application = (Application) context.getApplicationContext();
        }
        this.apmOptions = options;
        this.logger = logger;
        this.reporter = reporter;
        this.defaultSettings = new Settings();
        EventRule crashRule = new EventRule();
        crashRule.setName("crash");
        crashRule.setEnable(true);
        defaultSettings.putRule("crash", crashRule);
        EventRule startupRule = new EventRule();
        startupRule.setEnable(true);
        startupRule.setName("startup");
        startupRule.setSampleRate(1d);
        defaultSettings.putRule("startup", startupRule);
    }


    /**
     * Cached settings are applied before the network fetch, so lookups can succeed offline; a
     * parse failure is logged and leaves the current settings unchanged.
     */
    private void loadLocalSettings() {
        JSONObject cachedSettings = cache.readCachedSettings();
        if (cachedSettings != null) {
            Settings settings = null;
            try {
                settings = RuleRegistry.parse(cachedSettings);
                logger.d("local settings: " + cachedSettings);
            } catch (JSONException e) {
                logger.e("cache setting data parse error. errorMsg=" + e.getMessage(), e);
            }
            if (settings != null) {
                applySettings(settings);
            }
        }
    }


    private void fetchRemoteSettings() {
        // Only the main process fetches and caches remote settings; other processes keep whatever
        // the cache gave them.
        if (!ProcessUtils.isMainProcess(application)) {
            return;
        }
        executor.execute(() -> {
            try {
                JSONObject jsonObject = requestSettingsJson();
                Settings settings = RuleRegistry.parse(jsonObject);
                if (settings != null) {
                    applySettings(settings);
                    logger.d("remote settings: " + jsonObject);
                } else {
                    // Parsing gave nothing, so defaults are applied only if no cached or remote
                    // settings were applied yet.
                    applyDefaultSettings();
                }
                // The cache is written even when parsing gave null; writeCachedSettings ignores a
                // null object.
                if (cache != null) {
                    cache.writeCachedSettings(jsonObject);
                }
                // Reads the "setting" rule from the settings just applied; when only defaults are
                // present there is no such rule, so the trigger is removed.
                EventRule eventRule = getEventRuleSync("setting");
                if (eventRule instanceof IntervalEventRule) {
                    if (eventRule.isEnable()) {
                        reporter.addReportTrigger(reportTrigger, ((IntervalEventRule) eventRule).getInterval());
                    } else {
                        reporter.removeReportTrigger(reportTrigger);
                    }
                } else {
                    reporter.removeReportTrigger(reportTrigger);
                }
            } catch (JSONException e) {
                logger.w("fetch settings error.", e);
                applyDefaultSettings();
            }
        });
    }

    private void applyDefaultSettings() {
        if (settingsRef.get() == null) {
            applySettings(defaultSettings);
        }
    }

    @Override
    public Task<EventRule> getEventRuleAsync(String eventName) {
        final TaskCompletionSource<EventRule> completionSource = new TaskCompletionSource<>();
        settingsTaskRef.get().getTask().addOnSuccessListener(executor, settings -> {
            completionSource.trySetResult(getEventRuleSync(eventName));
        });
        return completionSource.getTask();
    }

    @Override
    public EventRule getEventRuleSync(String eventName) {
        // Returns null before any settings are applied, unlike getEventRules, which falls back to
        // the defaults.
        if (settingsRef.get() != null) {
            return settingsRef.get().resolveRule(eventName);
        }
        return null;
    }


    /**
     * Returns the live map of converted rules, so entries appear as lookups resolve them.
     */
    public Map<String, EventRule> getEventRules() {
        Settings settings = settingsRef.get();
        if (settings == null) {
            return defaultSettings.getRules();
        }
        return settings.getRules();
    }

    public Task<Settings> getSettingsTask() {
        return settingsTaskRef.get().getTask();
    }


    public void init() {
        // The order matters: the "setting" transform must be registered before that rule is
        // resolved, and the cache must exist before loadLocalSettings reads it.
        executor.execute(() -> {
            setTransform("setting", new DefaultEventRuleTransform(
            ));
            cache = new SettingsCache(application.getApplicationContext(), logger);
            loadLocalSettings();
            fetchRemoteSettings();
        });
    }

    public void setExecutor(Executor executor) {
        this.executor = executor;
    }

    @Override
    public void setTransform(String eventName, EventRuleTransform transform) {
        RuleRegistry.setTransform(eventName, transform);
    }

    private JSONObject requestSettingsJson() throws JSONException {
        // Returns the "data" object only when the transport succeeded, the body is non-empty and
        // its "success" flag is true, otherwise null; getBoolean and getJSONObject throw
        // JSONException when their keys are missing.
        ReportData request = new ReportData("device/setting/sample", System.currentTimeMillis(), null, new JSONObject(),
                new Sdk("1.9.0","apm"), null, 1f, null, null, null, "device/setting/sample", true, null);

        ReportData response = reporter.reportSync(request);
        if (response.getSuccess() && !TextUtils.isEmpty(response.getResponse())) {
            JSONObject jsonObject = new JSONObject(response.getResponse());
            if (jsonObject.getBoolean("success")) {
                return jsonObject.getJSONObject("data");
            }
        } else {
            logger.d("fetch network setting failed.");
        }
        return null;
    }

    private void applySettings(Settings settings) {
        // The reference is set before the task completes, so task listeners always find a non-null
        // current Settings.
        settingsRef.set(settings);
        settingsTaskRef.get().trySetResult(settings);
    }

}
