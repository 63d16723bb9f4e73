/*
 * Immutable snapshot of the app's identity. create reads the package name and version from
 * PackageManager, takes the installer package from AppIdentity and the channel from its caller.
 * Holders read the public final fields directly.
 */
package com.aliyun.emas.apm.crash;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class AppInfo2 {
    public final String installerPackage;

    public final String packageName;

    public final String versionCode;

    public final String versionName;

    public final String channel;

    public final AppContextHolder store;


    public AppInfo2(
            String installerPackage,
            String packageName,
            String versionCode,
            String versionName,
            String channel,
            AppContextHolder store) {

        this.installerPackage = installerPackage;
        this.packageName = packageName;
        this.versionCode = versionCode;
        this.versionName = versionName;
        this.channel = channel;
        this.store = store;
    }

    public static AppInfo2 create(Context context, AppIdentity appIdentity, String channel, AppContextHolder store)
            throws PackageManager.NameNotFoundException {
        String packageName = context.getPackageName();
        String installerPackageName =
                appIdentity.getInstallerPackage();
        // Throws NameNotFoundException to the caller, which ApmCrashAnalysis.create turns into a
        // null result.
        PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
        String versionCode = getVersionCode(packageInfo);
        // A missing versionName becomes "0.0".
        String versionName =
                packageInfo.versionName == null ? "0.0" : packageInfo.versionName;

        return new AppInfo2(
                installerPackageName,
                packageName,
                versionCode,
                versionName,
                channel,
                store);
    }

    /**
     * getLongVersionCode packs versionCodeMajor into the upper 32 bits above versionCode; with no
     * major, versionCode 42 becomes "42".
     */
    private static String getVersionCode(PackageInfo packageInfo) {
        return Long.toString(packageInfo.getLongVersionCode());
    }
}
