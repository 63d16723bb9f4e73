// Stand-in for the EMAS APM SDK core's CrashAnalysisCore (the SDK's crash core -- crash handler,
// session files and report upload -- is not available): it keeps the custom keys and user id the
// app sets and logs what would be recorded through the crash Logger; nothing is captured or sent.
package com.aliyun.emas.apm.crash;

import com.aliyun.emas.apm.ApmContext;
import com.aliyun.emas.apm.StartupTime;
import com.aliyun.emas.apm.crash.internal.Logger;
import com.aliyun.emas.apm.crash.internal.persistence.FileStore;
import com.aliyun.emas.apm.events.Subscriber;
import com.aliyun.emas.apm.keyvalue.CustomKeyValueProvider;
import com.aliyun.emas.apm.privacy.PrivacySwitchProvider;
import com.aliyun.emas.apm.report.Reporter;
import com.aliyun.emas.apm.settings.EventRule;
import com.aliyun.emas.apm.settings.SettingProvider;
import com.aliyun.emas.apm.user.UserProvider;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;

public final class CrashAnalysisCore {
    private final Map<String, String> customKeys = new ConcurrentHashMap<>();
    private volatile String userId;

    public CrashAnalysisCore(ApmContext context, AppIdentity appIdentity, NativeCrashSource nativeSource,
                             AnrCrashSource anrSource, LagCrashSource lagSource, FileStore fileStore,
                             ExecutorService executor, Subscriber subscriber, StartupTime startupTime,
                             CustomKeyValueProvider customKeyValueProvider, UserProvider userProvider,
                             PrivacySwitchProvider privacySwitchProvider, Reporter reporter) {
    }

    public static String getVersion() {
        return "4.1.0";
    }

    /** True when the settings enable the "crash" rule. */
    public boolean configure(AppInfo2 appInfo, SettingProvider settingProvider) {
        EventRule rule = settingProvider.getEventRuleSync("crash");
        return rule != null && rule.isEnable();
    }

    public void initialize(SettingProvider settingProvider) {
        Logger.getLogger().i("crash core stand-in: no crash handler is installed");
    }

    public void log(String message) {
        Logger.getLogger().i(String.valueOf(message));
    }

    public void recordException(Throwable throwable) {
        Logger.getLogger().w("recorded exception (not sent)", throwable);
    }

    public void recordException(ExceptionModel exceptionModel) {
        Logger.getLogger().w("recorded exception model (not sent)");
    }

    public void setCustomKey(String key, String value) {
        customKeys.put(key, value);
    }

    public void setCustomKeys(Map<String, String> keys) {
        customKeys.putAll(keys);
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }
}
