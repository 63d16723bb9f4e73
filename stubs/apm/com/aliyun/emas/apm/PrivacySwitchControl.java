// Stand-in for the EMAS APM SDK core's PrivacySwitchControl (the SDK's core is not available): which
// device and network facts a report may carry. Nothing in the app switches them, so each is on.
package com.aliyun.emas.apm;

public final class PrivacySwitchControl {
    private static final PrivacySwitchControl INSTANCE = new PrivacySwitchControl();

    public static PrivacySwitchControl getInstance() {
        return INSTANCE;
    }

    public boolean isCollectDeviceModel() {
        return true;
    }

    public boolean isCollectOsVersion() {
        return true;
    }

    public boolean isCollectScreenResolution() {
        return true;
    }

    public boolean isCollectNetworkInfo() {
        return true;
    }
}
