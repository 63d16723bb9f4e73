/*
 * Process-wide registry that holds the monitor's dependencies, decides which URLs are sampled, and
 * routes recorded events into a lazily built session controller. init must succeed first: it
 * stores the dependencies, registers the rule transform, hooks app lifecycle changes to the
 * MonitorListener list, and arranges report triggers; shouldInterceptUrl and recordEvent do
 * nothing until initState reaches 2. Report triggers close the session and re-read the "network"
 * rule to re-arm or drop themselves.
 */
package com.alibaba.sdk.android.networkmonitor;

import android.app.Activity;
import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.aliyun.emas.apm.ApmOptions;
import com.aliyun.emas.apm.ApmSession;
import com.aliyun.emas.apm.StartupTime;
import com.aliyun.emas.apm.keyvalue.CustomKeyValueProvider;
import com.aliyun.emas.apm.lifecycle.AppLifecycleSubject;
import com.aliyun.emas.apm.lifecycle.LifecycleObserver;
import com.aliyun.emas.apm.logger.Logger;
import com.aliyun.emas.apm.privacy.PrivacySwitchProvider;
import com.aliyun.emas.apm.report.ReportTrigger;
import com.aliyun.emas.apm.report.Reporter;
import com.aliyun.emas.apm.report.TriggerType;
import com.aliyun.emas.apm.session.SessionController;
import com.aliyun.emas.apm.settings.EventRule;
import com.aliyun.emas.apm.settings.SettingProvider;
import com.aliyun.emas.apm.util.NetworkUtils;
import com.aliyun.emas.apm.util.SampleUtils;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class MonitorRegistry {

    public Context context;

    public ApmSession session;

    public Logger logger;
    public Reporter reporter;
    public SettingProvider settingProvider;
    public ApmOptions options;
    public StartupTime startupTime;
    public volatile SessionController sessionController;
    public PrivacySwitchProvider privacySwitchProvider;

    public CustomKeyValueProvider customKeyValueProvider;
    public ExecutorService executor;

    public MonitorRegistry() {
    }

    /**
     * Holder class gives lazy, thread-safe creation of the single instance on first getInstance
     * call.
     */
    public static abstract class SingletonHolder {
        public static final MonitorRegistry instance = new MonitorRegistry();
    }

    public static MonitorRegistry getInstance() {
        return SingletonHolder.instance;
    }

    /**
     * 0 means not started, 1 means init in progress, 2 means ready; only the caller that moves it
     * from 0 to 1 performs setup.
     */
    public final AtomicInteger initState = new AtomicInteger(0);

    /**
     * Copy-on-write lets lifecycle callbacks iterate while listeners are added from EventCacheBase
     * constructors.
     */
    public final List<MonitorListener> listeners = new CopyOnWriteArrayList<>();

    public void init(ApmOptions options,
            SettingProvider settingProvider,
            Logger logger,
            Reporter reporter,
            ApmSession session,
            StartupTime startupTime,
            PrivacySwitchProvider privacySwitchProvider,
            ExecutorService executor,
            CustomKeyValueProvider customKeyValueProvider) {
        // An empty app key aborts before initState changes, so a later call with valid options can
        // still initialize.
        if (TextUtils.isEmpty(options.getAppKey())) {
            logger.w("init network monitor failed. please check params.");
            return;
        }

        if (initState.compareAndSet(0, 1)) {
            this.context = options.getApplication().getApplicationContext();
            this.logger = logger;
            this.reporter = reporter;
            this.settingProvider = settingProvider;
            this.options = options;
            this.session = session;
            this.privacySwitchProvider = privacySwitchProvider;
            this.startupTime = startupTime;
            this.executor = executor;
            UrlHandlerInstaller.install();
            this.customKeyValueProvider = customKeyValueProvider;

            // Registering the transform lets "network" rules come back as NetworkEventRule, which
            // every instanceof check in this class depends on.
            settingProvider.setTransform("network", new NetworkRuleTransform());
            AppLifecycleSubject.getInstance().addObserver(new LifecycleObserver() {
                @Override
                public void onForeground(Activity activity) {
                    // Listeners hear a foreground change only when exactly one activity is active,
                    // the total activity count is not one, and someone is listening.
                    if (AppLifecycleSubject.getInstance().getActiveActivityCount() == 1
                            && AppLifecycleSubject.getInstance().getTotalActivityCount() != 1
                            && !listeners.isEmpty()) {
                        long elapsed = SystemClock.elapsedRealtime();
                        for (MonitorListener listener : listeners) {
                            listener.onForeground(elapsed);
                        }
                    }
                }

                @Override
                public void onBackground(Activity activity) {
                    if (!listeners.isEmpty()) {
                        long elapsed = SystemClock.elapsedRealtime();
                        for (MonitorListener listener : listeners) {
                            listener.onBackground(elapsed);
                        }
                    }
                }
            });

            // Arms or removes the report trigger on the executor once the rule first loads.
            settingProvider.getEventRuleAsync("network")
                    .addOnSuccessListener(executor, this::updateReportTrigger);


            // Builds the session controller off the calling thread; initState becomes 2 without
            // waiting for it, and getSessionController builds it on demand if needed sooner.
            executor.execute(this::getSessionController);
            initState.set(2);
        }

    }


    public PrivacySwitchProvider getPrivacySwitchProvider() {
        return privacySwitchProvider;
    }

    /**
     * Double-checked locking on the volatile field creates at most one controller even when the
     * executor task and callers race.
     */
    public final SessionController getSessionController() {
        if (sessionController == null) {
            synchronized (this) {
                if (sessionController == null) {
                    sessionController = new NetworkSessionController(options.getApplication(),
                            options,
                            session,
                            startupTime,
                            ".network.monitor",
                            logger,
                            reporter,
                            settingProvider, executor);
                }
            }
        }
        return sessionController;
    }

    public boolean isExcluded(String url) {

        return false;
    }

    /**
     * Returns false when not ready, for empty URLs, for the monitor's own gateway hosts, when the
     * rule is missing, not a NetworkEventRule, or disabled; otherwise the sample draw decides.
     */
    public boolean shouldInterceptUrl(String url) {
        if (initState.get() != 2) {
            Log.d("Apm-NetworkMonitor", "network monitor not init\uff0c not intercept for url: " + url);
            return false;
        }
        if (TextUtils.isEmpty(url)) return false;

        //emas urls
        if (url.contains("https://apm-gateway.aliyuncs.com") || url.contains("https://pre-apm-gateway.aliyuncs.com")) return false;


        EventRule eventRule = settingProvider.getEventRuleSync("network");
        if (eventRule instanceof NetworkEventRule) {
            if (!eventRule.isEnable()) {
                logger.d("not enable network for url: " + url);
                return false;
            }
            Set<NetworkEventRule.UrlSampleRule> rules = ((NetworkEventRule) eventRule).getUrlList();
            double finalSampleRate = eventRule.getSampleRate();
            // The first matching URL entry overrides the rule-wide rate; with a HashSet the
            // iteration order, and so which of several matches wins, is not defined.
            if (rules != null && !rules.isEmpty()) {
                for (NetworkEventRule.UrlSampleRule rule : rules) {
                    if (isMatchHost(rule.getUrl(), url)) {
                        finalSampleRate = rule.getSampleRate();
                        break;
                    }
                }
            }

            //sample
            boolean hit = SampleUtils.INSTANCE.hitSample(finalSampleRate);
            if (!hit) {
                logger.d("not hit sample for url: " + url);
            }
            return hit;

        } else {
            logger.d("do not have network rule");
        }

        return false;
    }

    public Logger getLogger() {
        return logger;
    }

    /**
     * A null or disabled rule removes the trigger; an enabled NetworkEventRule re-adds it with its
     * report periodicity.
     */
    public final void updateReportTrigger(EventRule eventRule) {
        if (eventRule instanceof NetworkEventRule) {
            if (eventRule.isEnable()) {
                reporter.addReportTrigger(reportTrigger, ((NetworkEventRule) eventRule).getReportPeriodicity());
            } else {
                reporter.removeReportTrigger(reportTrigger);
            }
        } else {
            reporter.removeReportTrigger(reportTrigger);
        }
    }

    public ReportTrigger reportTrigger = new ReportTrigger() {

        @Override
        public String name() {
            return "network";
        }

        @Override
        public void onReportTrigger(TriggerType triggerType) {
            // Only background switches and periodic ticks close the session; other trigger types
            // are ignored.
            if (triggerType != TriggerType.SWITCHING_BG && triggerType != TriggerType.PERIODIC) {
                return;
            }
            getSessionController().closeSession();

            // Re-reading the rule after each report keeps the trigger in step with rule changes.
            EventRule rule = settingProvider.getEventRuleSync("network");
            updateReportTrigger(rule);
        }
    };

    public void recordEvent(String url, JSONObject data) {
        if (initState.get() != 2) {
            return;
        }
        logger.d("record network event for url: " + url);
        EventRule eventRule = settingProvider.getEventRuleSync("network");
        if (eventRule != null) {
            // Persists with the rule-wide sample rate, not the per-URL override that getSampleRate
            // computes.
            getSessionController().persistEvent("network", data, eventRule.getSampleRate());
        }
    }

    public void addLifecycleListener(MonitorListener listener) {
        listeners.add(listener);
    }


    /**
     * Returns 0 when no NetworkEventRule is available; otherwise the same first-match override as
     * shouldInterceptUrl.
     */
    public double getSampleRate(String url){
        EventRule eventRule = settingProvider.getEventRuleSync("network");
        if (eventRule instanceof NetworkEventRule) {
            Set<NetworkEventRule.UrlSampleRule> rules = ((NetworkEventRule) eventRule).getUrlList();
            double rate = eventRule.getSampleRate();
            if (rules != null && !rules.isEmpty()) {
                for (NetworkEventRule.UrlSampleRule rule : rules) {
                    if (isMatchHost(rule.getUrl(), url)) {
                        rate = rule.getSampleRate();
                        break;
                    }
                }
            }

            return rate;
        }

        return 0;

    }

    /**
     * Reads context and customKeyValueProvider set by init, so it must follow a successful init.
     */
    public CallRecord.Builder buildNetworkInfo() {
        CallRecord.Builder builder = new CallRecord.Builder();
        NetworkUtils networkUtils = com.aliyun.emas.apm.util.NetworkUtils.INSTANCE;
        builder.setCarrier(networkUtils.getCarrier(context));
        builder.setNetworkType(networkUtils.getNetworkType(context));
        builder.setCustomKeyValues(customKeyValueProvider.getCachedCustomKeyValues());
        return builder;
    }

    public static boolean isMatchHost(String hostRegex, String url) {
        try {
            if (hostRegex.startsWith("/") && hostRegex.endsWith("/")) {
                return Pattern.matches(hostRegex.substring(1, hostRegex.lastIndexOf('/')), url);
            }

            return url.trim().contains(hostRegex.trim());
        } catch (Exception ex) {
            return false;
        }
    }
}
