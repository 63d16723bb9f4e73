/*
 * Central state of the performance module. The constructor registers it with
 * ActivityEventDispatcher, installs the rule transforms for the startup and page settings, and
 * asynchronously loads the page rule. The launch and page session controllers are built lazily on
 * the executor. The page rule decides whether pageTrigger is registered with the Reporter. On each
 * background switch or periodic trigger, pageTrigger closes the page session, reloads the rule
 * synchronously and re-applies it, so rule changes take effect at the next trigger.
 */
package com.aliyun.emas.apm.performance;

import android.content.Context;

import com.aliyun.emas.apm.ApmContext;
import com.aliyun.emas.apm.ApmOptions;
import com.aliyun.emas.apm.ApmSession;
import com.aliyun.emas.apm.StartupTime;
import com.aliyun.emas.apm.logger.Logger;
import com.aliyun.emas.apm.report.ReportTrigger;
import com.aliyun.emas.apm.report.Reporter;
import com.aliyun.emas.apm.report.TriggerType;
import com.aliyun.emas.apm.session.SessionController;
import com.aliyun.emas.apm.settings.EventRule;
import com.aliyun.emas.apm.settings.SettingProvider;

import java.util.concurrent.ExecutorService;

public class PerformanceController {
    private SettingProvider settingProvider;
    private volatile SessionController launchSession;
    private volatile SessionController pageSession;
    private final Reporter reporter;
    private final ApmOptions options;
    private final ApmSession session;
    private final StartupTime startupTime;
    private final ExecutorService executor;
    private final Logger logger;
    private boolean customLaunchEnd = false;
    /**
     * Created by a field initializer, so it exists before the constructor runs and before
     * initialize can call applyPageRule. Any other trigger type is ignored.
     */
    private ReportTrigger pageTrigger = new ReportTrigger() {
        @Override
        public String name() {
            return "page";
        }

        @Override
        public void onReportTrigger(TriggerType triggerType) {
            if (triggerType != TriggerType.SWITCHING_BG && triggerType != TriggerType.PERIODIC) {
                return;
            }
            getPageSession().closeSession();
            EventRule pageRule = settingProvider.getEventRuleSync("page");
            onPageRuleLoaded(PerformanceController.this, pageRule);
        }
    };

    public PerformanceController(ApmContext apmContext, ApmSession apmSession,
                                 SettingProvider settingProvider, Reporter reporter,
                                 ApmOptions apmOptions, StartupTime startupTime,
                                 ExecutorService executorService, Logger logger,
                                 boolean customLaunchEnd) {
        this.settingProvider = settingProvider;
        this.reporter = reporter;
        this.options = apmOptions;
        this.session = apmSession;
        this.startupTime = startupTime;
        this.executor = executorService;
        this.logger = logger;
        this.customLaunchEnd = customLaunchEnd;
        // Runs after every field is assigned, because initialize publishes this object to the
        // dispatcher and hands tasks to the executor that read those fields.
        initialize();
    }

    private void initialize() {
        // The transforms are installed before the first getEventRuleAsync call, so the loaded page
        // rule is parsed by PagePerformanceRuleTransform.
        ActivityEventDispatcher.getInstance().setController(this);
        this.settingProvider.setTransform("startup", new PerformanceRuleTransform());
        this.settingProvider.setTransform("page", new PagePerformanceRuleTransform());
        //page rule
        settingProvider.getEventRuleAsync("page")
                .addOnSuccessListener(executor, this::applyPageRule);
        //初始化session
        executor.execute(()-> {
            getLaunchSession();
            getPageSession();
        });
    }

    public Context getContext() {
        return options.getApplication().getApplicationContext();
    }

    public SessionController getLaunchSession() {
        // Double-checked locking on this object. The field is volatile, so a thread that sees it
        // non-null also sees a fully built controller, and at most one instance is created.
        // getPageSession follows the same pattern.
        if (launchSession== null) {
            synchronized (this) {
                if (launchSession == null) {
                    launchSession = new PerformanceSessionController(getContext(), options,
                            session, startupTime, ".perf.launch", logger, reporter, settingProvider, executor);
                }
            }
        }
        return launchSession;
    }

    public Logger getLogger() {
        return logger;
    }

    public SessionController getPageSession() {
        if (pageSession == null) {
            synchronized (this) {
                if (pageSession == null) {
                    pageSession = new PagePerformanceSessionController(getContext(), options, session,
                            startupTime, ".perf.page", logger, reporter, settingProvider, executor);
                }
            }
        }
        return pageSession;
    }

    public SettingProvider getSettingProvider() {
        return settingProvider;
    }

    public boolean isCustomLaunchEnd() {
        return customLaunchEnd;
    }

    static void onPageRuleLoaded(PerformanceController controller, EventRule eventRule) {
        controller.applyPageRule(eventRule);
    }

    private void applyPageRule(EventRule rule) {
        // Only an enabled PerformanceRule keeps the trigger, registered with its minimum interval
        // in milliseconds. A null rule, another rule type or a disabled rule removes it.
        if (!(rule instanceof PerformanceRule)) {
            this.reporter.removeReportTrigger(pageTrigger);
        } else {
            if (rule.isEnable()) {
                final PerformanceRule pageRule = (PerformanceRule) rule;
                this.reporter.addReportTrigger(pageTrigger, pageRule.getMinIntervalMillis());
            } else {
                this.reporter.removeReportTrigger(pageTrigger);
            }
        }
    }

    public ExecutorService getExecutor() {
        return executor;
    }
}
