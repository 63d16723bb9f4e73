/*
 * Registers the network monitor with the component container and builds it from container-supplied
 * collaborators. getComponents declares one component for ApmNetworkMonitor and names
 * createNetworkMonitor as its factory, plus a library-version component. When the container asks
 * for the monitor, the factory fetches each declared dependency and passes them to
 * ApmNetworkMonitor.create together with a logger named for this module. Every type the factory
 * fetches is also declared as a required dependency, so keep the two lists in step.
 */
package com.aliyun.emas.apm.networkmonitor;

import com.alibaba.sdk.android.networkmonitor.ApmNetworkMonitor;
import com.aliyun.emas.apm.ApmOptions;
import com.aliyun.emas.apm.ApmSession;
import com.aliyun.emas.apm.StartupTime;
import com.aliyun.emas.apm.annotations.concurrent.Background;
import com.aliyun.emas.apm.components.Component;
import com.aliyun.emas.apm.components.ComponentContainer;
import com.aliyun.emas.apm.components.ComponentRegistrar;
import com.aliyun.emas.apm.components.Dependency;
import com.aliyun.emas.apm.components.Qualified;
import com.aliyun.emas.apm.keyvalue.CustomKeyValueProvider;
import com.aliyun.emas.apm.logger.Logger;
import com.aliyun.emas.apm.platforminfo.LibraryVersionComponent;
import com.aliyun.emas.apm.privacy.PrivacySwitchProvider;
import com.aliyun.emas.apm.report.Reporter;
import com.aliyun.emas.apm.settings.SettingProvider;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;

/**
 * 网络监控组件注册器
 * 负责 ApmNetworkMonitor 相关组件的创建和注册
 *
 */
public class NetworkMonitorRegistrar implements ComponentRegistrar {

    /**
     * Selects the ExecutorService bound under the Background qualifier rather than any unqualified
     * executor. The same instance is used both to declare the dependency and to fetch it in the
     * factory.
     */
    public final Qualified executorQualifier = Qualified.qualified(Background.class, ExecutorService.class);

    /**
     * 创建网络监控实例
     */
    public final ApmNetworkMonitor createNetworkMonitor(ComponentContainer container) {
        // The shared Logger is asked for a child tagged "NetworkMonitor", so this module's
        // messages carry their own tag.
        Logger logger = container.get(Logger.class).getLogger("NetworkMonitor");
        return ApmNetworkMonitor.create(
                container.get(ApmSession.class),
                container.get(SettingProvider.class),
                container.get(Reporter.class),
                container.get(ApmOptions.class),
                container.get(StartupTime.class),
                container.get(CustomKeyValueProvider.class),
                container.get(PrivacySwitchProvider.class),
                (ExecutorService) container.get(executorQualifier),
                logger
        );
    }

    @Override
    public List<Component<?>> getComponents() {
        // The list holds two components: the monitor itself, built lazily through
        // createNetworkMonitor once all nine required dependencies are available, and a
        // LibraryVersionComponent that records this library's name and version.
        return Arrays.asList(
                Component.builder(ApmNetworkMonitor.class)
                        .name("ApmNetworkMonitor")
                        .add(Dependency.required(ApmSession.class))
                        .add(Dependency.required(SettingProvider.class))
                        .add(Dependency.required(Reporter.class))
                        .add(Dependency.required(Logger.class))
                        .add(Dependency.required(ApmOptions.class))
                        .add(Dependency.required(StartupTime.class))
                        .add(Dependency.required(CustomKeyValueProvider.class))
                        .add(Dependency.required(PrivacySwitchProvider.class))
                        .add(Dependency.required(executorQualifier))
                        .factory(this::createNetworkMonitor)
                        .build(),
                LibraryVersionComponent.create("ApmNetworkMonitor", "1.1.0"));
    }
}
