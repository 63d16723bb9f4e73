/*
 * Public entry point to crash analysis. create wires a CrashAnalysisCore from the APM context and
 * its collaborators, and the instance methods forward to that core. The typed setCustomKey
 * overloads turn their values into strings first. getInstance looks up the registered instance in
 * ApmContext.
 */
package com.aliyun.emas.apm.crash;

import android.content.Context;
import android.content.pm.PackageManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.aliyun.emas.apm.ApmContext;
import com.aliyun.emas.apm.ApmSession;
import com.aliyun.emas.apm.StartupTime;
import com.aliyun.emas.apm.crash.internal.CrashAnalysisAnrComponent;
import com.aliyun.emas.apm.crash.internal.CrashAnalysisNativeComponent;
import com.aliyun.emas.apm.crash.internal.Logger;
import com.aliyun.emas.apm.crash.internal.lag.CrashAnalysisLagComponent;
import com.aliyun.emas.apm.crash.internal.persistence.FileStore;
import com.aliyun.emas.apm.events.Subscriber;
import com.aliyun.emas.apm.inject.Deferred;
import com.aliyun.emas.apm.keyvalue.CustomKeyValueProvider;
import com.aliyun.emas.apm.privacy.PrivacySwitchProvider;
import com.aliyun.emas.apm.report.Reporter;
import com.aliyun.emas.apm.settings.SettingProvider;
import com.aliyun.emas.apm.user.UserProvider;

import java.util.concurrent.ExecutorService;

public class ApmCrashAnalysis {
    final CrashAnalysisCore core;
    private ApmCrashAnalysis(@NonNull CrashAnalysisCore core) {
        this.core = core;
    }

    /**
     * Builds the file store, an AppIdentity from the app key, secret and session, three crash
     * sources wrapping the deferred components, a named executor and the core. The "crash" setting
     * transform is registered before configure. initialize runs only when configure returns true,
     * but an instance is returned either way.
     */
    static ApmCrashAnalysis create(@NonNull ApmContext context, @NonNull ApmSession session,
                                   @NonNull Deferred<CrashAnalysisNativeComponent> nativeComponent,
                                   @NonNull Deferred<CrashAnalysisAnrComponent> crashAnalysisAnrComponentDeferred,
                                   @NonNull Deferred<CrashAnalysisLagComponent> crashAnalysisLagComponentDeferred,
                                   @NonNull Subscriber subscriber,
                                   @NonNull SettingProvider settingProvider,
                                   @NonNull StartupTime startupTime,
                                   @NonNull CustomKeyValueProvider customKeyValueProvider,
                                   @NonNull UserProvider userProvider,
                                   @NonNull PrivacySwitchProvider privacySwitchProvider,
                                   @NonNull Reporter reporter) {
        Context applicationContext = context.getApplicationContext();
        String packageName = applicationContext.getPackageName();
        Logger.getLogger().i("Initializing Apm Crash Analysis " + CrashAnalysisCore.getVersion() + " for " + packageName);

        FileStore fileStore = new FileStore(applicationContext);
        AppIdentity appIdentity = new AppIdentity(applicationContext,
                packageName,
                context.getOptions().getAppKey(),
                context.getOptions().getAppSecret(),
                session);
        NativeCrashSource nativeSource = new NativeCrashSource(nativeComponent);
        AnrCrashSource anrSource = new AnrCrashSource(crashAnalysisAnrComponentDeferred);
        LagCrashSource lagSource = new LagCrashSource(crashAnalysisLagComponentDeferred);
        ExecutorService executor = ExecutorFactory.create("Crash Analysis Exception Handler");

        final CrashAnalysisCore core = new CrashAnalysisCore(context, appIdentity,
                nativeSource, anrSource, lagSource, fileStore, executor, subscriber,
                startupTime, customKeyValueProvider, userProvider, privacySwitchProvider,
                reporter);
        AppContextHolder store = new AppContextHolder(applicationContext);
        final AppInfo2 appInfo;
        try {
            // On NameNotFoundException the error is logged and null is returned; the core already
            // built is dropped and no ApmCrashAnalysis exists.
            appInfo = AppInfo2.create(applicationContext, appIdentity, context.getOptions().getChannel(), store);
        } catch (PackageManager.NameNotFoundException e) {
            Logger.getLogger().e("Error retrieving app package info.", e);
            return null;
        }
        Logger.getLogger().v("Installer package name is: " + appInfo.installerPackage);
        settingProvider.setTransform("crash", new CrashSettingTransform());
        if (core.configure(appInfo, settingProvider)){
            core.initialize(settingProvider);
        }
        return new ApmCrashAnalysis(core);
    }

    public void log(@Nullable String message) {
        core.log(message);
    }

    public void recordException(@NonNull Throwable throwable) {
        core.recordException(throwable);
    }

    /**
     * Stored as "true" or "false".
     */
    public void setCustomKey(@NonNull String key, boolean value) {
        core.setCustomKey(key, Boolean.toString(value));
    }

    /**
     * Forwards the map held in customKeys.customKeys as one batch.
     */
    public void setCustomKeys(@NonNull CustomKeysAndValues customKeys) {
        core.setCustomKeys(customKeys.customKeys);
    }

    public void setUserId(@NonNull String userId) {
        core.setUserId(userId);
    }

    public void recordException(ExceptionModel exceptionModel) {
        core.recordException(exceptionModel);
    }

    /**
     * Double.toString form, so for example 1.5 becomes "1.5" and 1e10 becomes "1.0E10".
     */
    public void setCustomKey(@NonNull String key, double value) {
        core.setCustomKey(key, Double.toString(value));
    }

    /**
     * Float.toString form, so for example 0.1f becomes "0.1".
     */
    public void setCustomKey(@NonNull String key, float value) {
        core.setCustomKey(key, Float.toString(value));
    }

    public void setCustomKey(@NonNull String key, int value) {
        core.setCustomKey(key, Integer.toString(value));
    }

    public void setCustomKey(@NonNull String key, long value) {
        core.setCustomKey(key, Long.toString(value));
    }

    public void setCustomKey(@NonNull String key, @NonNull String value) {
        core.setCustomKey(key, value);
    }

    /**
     * Throws NullPointerException instead of returning null when ApmContext yields no instance.
     */
    @NonNull
    public static ApmCrashAnalysis getInstance() {
        ApmCrashAnalysis instance = ApmContext.getInstance().get(ApmCrashAnalysis.class);
        if (instance == null) {
            throw new NullPointerException("ApmCrashAnalysis component is not present.");
        }
        return instance;
    }
}
