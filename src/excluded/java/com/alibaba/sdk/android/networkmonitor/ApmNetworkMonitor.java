/*
 * Wires the network monitor into the host monitoring SDK by handing every dependency to the shared
 * MonitorRegistry singleton and returning a lightweight handle.
 */
package com.alibaba.sdk.android.networkmonitor;

import com.aliyun.emas.apm.ApmOptions;
import com.aliyun.emas.apm.ApmSession;
import com.aliyun.emas.apm.StartupTime;
import com.aliyun.emas.apm.keyvalue.CustomKeyValueProvider;
import com.aliyun.emas.apm.logger.Logger;
import com.aliyun.emas.apm.privacy.PrivacySwitchProvider;
import com.aliyun.emas.apm.report.Reporter;
import com.aliyun.emas.apm.settings.SettingProvider;

import java.util.concurrent.ExecutorService;

public class ApmNetworkMonitor {

    /**
     * Every call builds a new handle, but the registry keeps only the first successful init, so
     * later calls with different dependencies have no effect on it.
     */
    public static ApmNetworkMonitor create(ApmSession session, SettingProvider settingProvider, Reporter reporter,
            ApmOptions options, StartupTime startupTime, CustomKeyValueProvider customKeyValueProvider,
            PrivacySwitchProvider privacySwitchProvider, ExecutorService executor, Logger logger) {

        MonitorRegistry.getInstance().init(options,
                settingProvider, logger, reporter, session, startupTime, privacySwitchProvider, executor, customKeyValueProvider);
        return new ApmNetworkMonitor();
    }

}
