// Stand-in for the EMAS APM SDK core's crash CrashSettingTransform (the SDK's crash core is not
// available): the "crash" rule keeps the plain rule the settings give.
package com.aliyun.emas.apm.crash;

import com.aliyun.emas.apm.settings.EventRuleTransform;

public final class CrashSettingTransform implements EventRuleTransform {
}
