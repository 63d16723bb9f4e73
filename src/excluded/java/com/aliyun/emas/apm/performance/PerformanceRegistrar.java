/*
 * Registers the performance service with the component container. The service is created eagerly
 * in the default app, but the factory returns null unless the app options list
 * ApmPerformanceComponent. When enabled, the factory first forces the network monitor to exist,
 * then builds the PerformanceService from the container's dependencies and logs how long this
 * blocked the calling thread.
 */
package com.aliyun.emas.apm.performance;

import com.alibaba.sdk.android.networkmonitor.ApmNetworkMonitor;
import com.aliyun.emas.apm.ApmContext;
import com.aliyun.emas.apm.ApmOptions;
import com.aliyun.emas.apm.ApmSession;
import com.aliyun.emas.apm.StartupTime;
import com.aliyun.emas.apm.annotations.concurrent.Background;
import com.aliyun.emas.apm.components.Component;
import com.aliyun.emas.apm.components.ComponentContainer;
import com.aliyun.emas.apm.components.ComponentRegistrar;
import com.aliyun.emas.apm.components.Dependency;
import com.aliyun.emas.apm.components.Qualified;
import com.aliyun.emas.apm.logger.Logger;
import com.aliyun.emas.apm.platforminfo.LibraryVersionComponent;
import com.aliyun.emas.apm.report.Reporter;
import com.aliyun.emas.apm.settings.SettingProvider;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;

public class PerformanceRegistrar implements ComponentRegistrar {
    /**
     * Same Background-qualified executor key as the network monitor registrar uses, so both
     * modules share that executor.
     */
    private final Qualified executorQualifier = Qualified.qualified(Background.class, ExecutorService.class);

    @Override
    public List<Component<?>> getComponents() {
        return Arrays.asList(Component.builder(PerformanceService.class)
                        .name("ApmPerformance")
                        .add(Dependency.required(ApmContext.class))
                        .add(Dependency.required(ApmSession.class))
                        .add(Dependency.required(SettingProvider.class))
                        .add(Dependency.required(Reporter.class))
                        .add(Dependency.required(Logger.class))
                        .add(Dependency.required(ApmOptions.class))
                        .add(Dependency.required(StartupTime.class))
                        .add(Dependency.required(executorQualifier))
                        .add(Dependency.required(ApmNetworkMonitor.class))
                        .factory(this::createPerformanceService)
                        .eagerInDefaultApp()
                        .build(),
                LibraryVersionComponent.create("ApmPerformance", "2.5.0"));
    }

    private PerformanceService createPerformanceService(ComponentContainer container) {
        final ApmContext apmContext = container.get(ApmContext.class);
        // The performance product is opt-in: if ApmPerformanceComponent is not in the configured
        // components, nothing is created and the container receives null for PerformanceService.
        if (apmContext.getOptions().getComponents().contains(ApmPerformanceComponent.class)) {
            final Logger logger = container.get(Logger.class).getLogger("Performance");
            final long start = System.currentTimeMillis();
            // The return value is discarded; this get only forces ApmNetworkMonitor to be
            // instantiated before the performance service starts. It is declared as a required
            // dependency above.
            container.get(ApmNetworkMonitor.class);
            final PerformanceService performanceService = PerformanceService.create(apmContext, container.get(ApmSession.class), container.get(SettingProvider.class),
                    container.get(Reporter.class), container.get(ApmOptions.class), container.get(StartupTime.class), (ExecutorService) container.get(executorQualifier), logger);
            // Elapsed time is measured with wall-clock millis from just before the network monitor
            // lookup, so it covers both creations.
            logger.i("Initializing Performance blocked main for " + (System.currentTimeMillis() - start) + " ms");
            return performanceService;
        }
        return null;
    }
}
