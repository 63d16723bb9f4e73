/*
 * Marks the performance product; PerformanceRegistrar checks for this class in the configured
 * components and builds the service only when it is present.
 */
package com.aliyun.emas.apm.performance;

import com.aliyun.emas.apm.BaseComponent;

public class ApmPerformanceComponent extends BaseComponent {
    @Override
    public String getProductId() {
        return "performanceAnalysis";
    }
}
