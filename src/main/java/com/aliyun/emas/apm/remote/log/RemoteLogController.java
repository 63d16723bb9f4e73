/*
 * Singleton that connects remote logging to the settings provider and the report pipeline. init
 * stores the provider, pulls once, then reads the tlog event rule asynchronously. That rule sets
 * the scheduler's minimum interval and registers a PullReportTrigger with the reporter. pullTask
 * and refresh fetch the same rule on each call, and request a query from RemoteLogScheduler only
 * when the rule is enabled.
 */
package com.aliyun.emas.apm.remote.log;

import com.aliyun.emas.apm.report.Reporter;
import com.aliyun.emas.apm.settings.SettingProvider;

public class RemoteLogController {
    private SettingProvider settingProvider;

    /**
     * The holder class creates the instance lazily on first access, and class initialization makes
     * that creation happen once.
     */
    private static abstract class InstanceHolder{
        private static RemoteLogController instance = new RemoteLogController();
    }

    /**
     * 获取单例实例
     * @return 返回唯一的实例
     */
    public static RemoteLogController getInstance() {
        return InstanceHolder.instance;
    }

    public void pullTask() {
        // Until init runs the provider is null, so pulls are skipped without logging.
        if (settingProvider == null) {
            return;
        }
        settingProvider.getEventRuleAsync("tlog").addOnSuccessListener(eventRule -> {
            // A null rule neither queries nor logs.
            if (eventRule != null) {
                if (eventRule.isEnable()) {
                    RemoteLogScheduler.getInstance().requestRemoteLogQuery();
                } else {
                    LogRuntime.getInstance().log(LogLevel.D, "remote log is disabled, won't pull task");
                }
            }
        });
    }

    public void refresh() {
        pullTask();
    }

    // 私有构造函数，防止从外部创建实例
    private RemoteLogController() {}

    /**
     * 初始化配置
     * @param reporter 上报器实例
     * @param rules 配置规则提供者实例
     */
    public void init(Reporter reporter, SettingProvider rules) {
        settingProvider = rules;
        // This first pull runs right away and does not wait for the rule callback below, which
        // registers the trigger.
        pullTask();
        rules.getEventRuleAsync("tlog").addOnSuccessListener(eventRule -> {
            PullEventRule pullModelRule = eventRule instanceof PullEventRule ? (PullEventRule) eventRule : null;
            // Parse periodic pull config from provider
            final boolean pullEnable = pullModelRule != null && pullModelRule.isPullEnabled();
            
            Integer pullModel = pullModelRule == null ? null : pullModelRule.getPullModel();

            Long pullInterval = pullModelRule == null ? null : pullModelRule.getPullInterval();
            // When pull is disabled the value is 0, so the scheduler gets no minimum gap and the
            // trigger is registered with interval 0.
            long minPullIntervalMillis = pullEnable ? pullInterval : 0;

            if (pullEnable) {
                RemoteLogScheduler.getInstance().setMinIntervalMillis(minPullIntervalMillis);
            } else {
                RemoteLogScheduler.getInstance().setMinIntervalMillis(0L);
            }

            StringBuilder buf = new StringBuilder();
            // enable prints false for a null rule as well as for a disabled one.
            buf.append("setting config: eventId=").append("tlog").append(", enable=").append(eventRule == null || !eventRule.isEnable()?false:true).append(", ").append("pullModel=").append(pullModel).append(", ").append("pullInterval=").append(pullInterval);
            LogRuntime.getInstance().log(LogLevel.D, buf.toString());

            // The trigger interval matches the scheduler minimum: a pullInterval of 60000 gives
            // 60000 ms to both.
            reporter.addReportTrigger(new PullReportTrigger(RemoteLogController.this, pullEnable), minPullIntervalMillis);
        });
    }
}
