/*
 * Works out the current process name and whether it is the app's main process. The name is cached
 * in a static field: on P and later it comes from Application.getProcessName, otherwise from
 * calling ActivityThread.currentProcessName reflectively, and failures leave it null.
 * isMainProcess compares that name with the process name declared for the application package.
 */
package com.aliyun.emas.apm.util;

import android.app.Application;
import android.os.Build;
import android.text.TextUtils;

import java.lang.reflect.Method;

public class ProcessUtils {

    private static String manifestProcessName;
    private static String currentProcessName;

    private static void loadProcessNameReflectively() {
        // Skips the lookup once a non-empty name is cached; every reflective failure is swallowed,
        // leaving the name unset.
        if (TextUtils.isEmpty(currentProcessName)) {
            try {
                Class<?> activityThreadClass =
                        Class.forName(
                                "android.app.ActivityThread",
                                false,
                                Application.class.getClassLoader());
                Method method = activityThreadClass.getDeclaredMethod("currentProcessName");
                method.setAccessible(true);
                Object result = method.invoke(null);
                // Only a String result is kept, so a null return leaves the name unset and a later
                // call retries.
                if (result instanceof String) {
                    currentProcessName = (String) result;
                }
            } catch (Throwable throwable) {

            }

        }

    }

    private static void loadProcessNameFromApp() {
        // Application.getProcessName exists only from P on, so older levels fall through to the
        // reflective path.
        if (!TextUtils.isEmpty(currentProcessName) || Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return;
        }
        currentProcessName = Application.getProcessName();
    }

    public static String getCurrentProcessName() {
        if (!TextUtils.isEmpty(currentProcessName)) {
            return currentProcessName;
        }
        loadProcessNameFromApp();
        if (!TextUtils.isEmpty(currentProcessName)) {
            return currentProcessName;
        }
        loadProcessNameReflectively();
        return currentProcessName;
    }

    public static boolean isMainProcess(Application application) {
        boolean ret = false;
        try {
            getCurrentProcessName();
            // The manifest name is fetched once and then kept; an empty value is fetched again on
            // the next call.
            if (TextUtils.isEmpty(manifestProcessName)) {
                manifestProcessName = application.getPackageManager().getPackageInfo(application.getBaseContext().getPackageName(), 0).applicationInfo.processName;
            }
            // False when either name is unknown or they differ, and also when any lookup throws.
            if (!TextUtils.isEmpty(manifestProcessName) && manifestProcessName.equals(currentProcessName)) {
                ret = true;
            }
        } catch (Throwable ignore) {
        }
        return ret;
    }
}
