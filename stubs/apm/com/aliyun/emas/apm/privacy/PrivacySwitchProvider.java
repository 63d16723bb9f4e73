// Stand-in for the EMAS APM SDK core's privacy.PrivacySwitchProvider (the SDK's core is not
// available): handed to the crash and network modules; the app's code calls none of its methods.
package com.aliyun.emas.apm.privacy;

public interface PrivacySwitchProvider {
}
