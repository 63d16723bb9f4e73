// Stand-in for the EMAS APM SDK core's CollectionConfig (the SDK's core is not available): which
// device facts a report may carry. Nothing in the app changes them, so each is collected.
package com.aliyun.emas.apm;

public final class CollectionConfig {
    private static final CollectionConfig INSTANCE = new CollectionConfig();

    public static CollectionConfig getInstance() {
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
}
