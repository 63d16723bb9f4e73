// Stand-in for the EMAS APM SDK core's util.BatteryState (the SDK's core is not available): the
// battery level and charging state read from the sticky battery broadcast; null when none is known.
package com.aliyun.emas.apm.util;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

public final class BatteryState {
    private final Float level;
    private final boolean powerConnected;

    private BatteryState(Float level, boolean powerConnected) {
        this.level = level;
        this.powerConnected = powerConnected;
    }

    public static BatteryState get(Context context) {
        Intent status = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (status == null) {
            return null;
        }
        int level = status.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = status.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        int plugged = status.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
        Float fraction = (level >= 0 && scale > 0) ? level / (float) scale : null;
        return new BatteryState(fraction, plugged != 0);
    }

    public Float getBatteryLevel() {
        return level;
    }

    public boolean isPowerConnected() {
        return powerConnected;
    }
}
