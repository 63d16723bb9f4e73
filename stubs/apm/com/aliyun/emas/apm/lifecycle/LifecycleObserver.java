// Stand-in for the EMAS APM SDK core's lifecycle.LifecycleObserver (the SDK's core is not
// available): told when the app goes to the foreground or the background.
package com.aliyun.emas.apm.lifecycle;

import android.app.Activity;

public interface LifecycleObserver {
    void onForeground(Activity activity);

    void onBackground(Activity activity);
}
