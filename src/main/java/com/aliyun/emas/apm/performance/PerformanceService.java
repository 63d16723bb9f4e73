/*
 * Builds the performance module's single PerformanceController and wraps it. create reads the
 * customLaunchEnd flag from the first PerformanceOptions among the app's product options,
 * defaulting to false, and passes it with the container's collaborators to the controller. The
 * controller's constructor starts all monitoring setup.
 */
package com.aliyun.emas.apm.performance;

import com.aliyun.emas.apm.ApmContext;
import com.aliyun.emas.apm.ApmOptions;
import com.aliyun.emas.apm.ApmProductOptions;
import com.aliyun.emas.apm.ApmSession;
import com.aliyun.emas.apm.StartupTime;
import com.aliyun.emas.apm.logger.Logger;
import com.aliyun.emas.apm.report.Reporter;
import com.aliyun.emas.apm.settings.SettingProvider;

import java.util.List;
import java.util.concurrent.ExecutorService;

public class PerformanceService {
    private PerformanceController controller;

    private PerformanceService(PerformanceController controller) {
        this.controller = controller;
    }

    static PerformanceService create(ApmContext apmContext, ApmSession apmSession,
                                     SettingProvider settingProvider, Reporter reporter,
                                     ApmOptions apmOptions, StartupTime startupTime,
                                     ExecutorService executorService, Logger logger) {
        // If no PerformanceOptions is supplied, productOptions is null and the flag keeps its
        // default of false.
        final PerformanceOptions productOptions = (PerformanceOptions) findProductOptions(apmOptions.getProductOptions(), PerformanceOptions.class);
        boolean customLaunchEnd = false;
        if (productOptions != null) {
            customLaunchEnd = productOptions.isCustomLaunchEnd();
        }
        final PerformanceController controller = new PerformanceController(apmContext, apmSession, settingProvider,
                reporter, apmOptions, startupTime, executorService, logger, customLaunchEnd);
        return new PerformanceService(controller);
    }

    public static ApmProductOptions findProductOptions(List productOptions, Class clazz) {
        if (productOptions == null || productOptions.isEmpty()) {
            return null;
        }
        // The first matching element wins. Any later PerformanceOptions in the list is ignored. A
        // null or empty list, or no match, returns null.
        for (Object productOption : productOptions) {
            if (clazz.isInstance(productOption)) {
                return (ApmProductOptions) clazz.cast(productOption);
            }
        }
        return null;
    }
}
