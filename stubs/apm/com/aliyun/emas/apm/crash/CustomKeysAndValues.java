// Stand-in for the EMAS APM SDK core's crash CustomKeysAndValues (the SDK's crash core is not
// available): a batch of custom keys handed to ApmCrashAnalysis.setCustomKeys.
package com.aliyun.emas.apm.crash;

import java.util.HashMap;
import java.util.Map;

public final class CustomKeysAndValues {
    final Map<String, String> customKeys;

    public CustomKeysAndValues(Map<String, String> customKeys) {
        this.customKeys = new HashMap<>(customKeys);
    }
}
