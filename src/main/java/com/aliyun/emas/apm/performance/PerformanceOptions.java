/*
 * Product options for the performance module, carrying one immutable flag that marks launch end as
 * reported by the app.
 */
package com.aliyun.emas.apm.performance;

import com.aliyun.emas.apm.ApmProductOptions;

public class PerformanceOptions extends ApmProductOptions {
    private final boolean customLaunchEnd;

    public PerformanceOptions(boolean customLaunchEnd) {
        this.customLaunchEnd = customLaunchEnd;
    }

    public boolean isCustomLaunchEnd() {
        return customLaunchEnd;
    }

    public static final class Builder {
        /**
         * Defaults to false, so unless the app calls customLaunchEnd(true), launch end is not
         * marked as reported by the app.
         */
        private boolean customLaunchEnd = false;

        public PerformanceOptions build() {
            return new PerformanceOptions(this.customLaunchEnd);
        }

        public Builder customLaunchEnd(final boolean customLaunchEnd) {
            this.customLaunchEnd = customLaunchEnd;
            return this;
        }
    }
}
