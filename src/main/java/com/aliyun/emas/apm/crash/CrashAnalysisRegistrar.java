/*
 * Registers crash analysis with the APM component container. It adds one ApmCrashAnalysis
 * component and a library-version component. The component's factory, buildCrashAnalysis, takes
 * each dependency from the container and calls ApmCrashAnalysis.create. It yields null unless the
 * app's options list ApmCrashAnalysisComponent.
 */
package com.aliyun.emas.apm.crash;

import androidx.annotation.NonNull;

import com.aliyun.emas.apm.ApmContext;
import com.aliyun.emas.apm.ApmSession;
import com.aliyun.emas.apm.StartupTime;
import com.aliyun.emas.apm.components.Component;
import com.aliyun.emas.apm.components.ComponentContainer;
import com.aliyun.emas.apm.components.ComponentRegistrar;
import com.aliyun.emas.apm.components.Dependency;
import com.aliyun.emas.apm.crash.internal.CrashAnalysisAnrComponent;
import com.aliyun.emas.apm.crash.internal.CrashAnalysisNativeComponent;
import com.aliyun.emas.apm.crash.internal.lag.CrashAnalysisLagComponent;
import com.aliyun.emas.apm.events.Subscriber;
import com.aliyun.emas.apm.keyvalue.CustomKeyValueProvider;
import com.aliyun.emas.apm.logger.Logger;
import com.aliyun.emas.apm.platforminfo.LibraryVersionComponent;
import com.aliyun.emas.apm.privacy.PrivacySwitchProvider;
import com.aliyun.emas.apm.report.Reporter;
import com.aliyun.emas.apm.settings.SettingProvider;
import com.aliyun.emas.apm.user.UserProvider;

import java.util.Arrays;
import java.util.List;

public class CrashAnalysisRegistrar implements ComponentRegistrar {

    @NonNull
    @Override
    public List<Component<?>> getComponents() {
        return Arrays.asList(
                Component.builder(ApmCrashAnalysis.class)
                        .name("ApmCrashAnalysis")
                        .add(Dependency.required(ApmContext.class))
                        .add(Dependency.deferred(CrashAnalysisNativeComponent.class))
                        .add(Dependency.deferred(CrashAnalysisAnrComponent.class))
                        .add(Dependency.deferred(CrashAnalysisLagComponent.class))
                        .add(Dependency.required(Subscriber.class))
                        .add(Dependency.required(ApmSession.class))
                        .add(Dependency.required(SettingProvider.class))
                        .add(Dependency.required(StartupTime.class))
                        .add(Dependency.required(CustomKeyValueProvider.class))
                        .add(Dependency.required(UserProvider.class))
                        .add(Dependency.required(Logger.class))
                        .add(Dependency.required(Reporter.class))
                        .add(Dependency.required(PrivacySwitchProvider.class))
                        .factory(this::buildCrashAnalysis)
                        .eagerInDefaultApp()
                        .build(),
                LibraryVersionComponent.create("crashAnalysis", "4.1.0")
                );
    }

    private ApmCrashAnalysis buildCrashAnalysis(ComponentContainer container) {
        ApmContext context = container.get(ApmContext.class);
        // Opt-in check: without ApmCrashAnalysisComponent in the options the factory does no work
        // and returns null.
        if (context.getOptions().getComponents().contains(ApmCrashAnalysisComponent.class)) {
            long begin = System.currentTimeMillis();
            Logger apmLogger = container.get(Logger.class);
            // Set before create so that create's own log lines already go to the container's
            // Logger.
            com.aliyun.emas.apm.crash.internal.Logger.setLogger(apmLogger);

            ApmCrashAnalysis crashAnalysis = ApmCrashAnalysis.create(context, container.get(ApmSession.class),
                    container.getDeferred(CrashAnalysisNativeComponent.class),
                    container.getDeferred(CrashAnalysisAnrComponent.class),
                    container.getDeferred(CrashAnalysisLagComponent.class),
                    container.get(Subscriber.class),
                    container.get(SettingProvider.class),
                    container.get(StartupTime.class),
                    container.get(CustomKeyValueProvider.class),
                    container.get(UserProvider.class),
                    container.get(PrivacySwitchProvider.class),
                    container.get(Reporter.class));
            // Wall-clock milliseconds spent in create on the calling thread, measured with
            // currentTimeMillis and only logged.
            long cost = System.currentTimeMillis()-begin;
            com.aliyun.emas.apm.crash.internal.Logger.getLogger().i("Initializing CrashAnalysis blocked main for " + cost + " ms");
            // May still be null when create fails to read package info.
            return crashAnalysis;
        }
        return null;
    }
}
