// Stand-in for the EMAS APM SDK core's crash AppIdentity (the SDK's crash core is not available): the
// app's package, keys and session as the crash module names them, and the store it came from.
package com.aliyun.emas.apm.crash;

import android.content.Context;
import android.content.pm.PackageManager;

import com.aliyun.emas.apm.ApmSession;

public final class AppIdentity {
    private final Context context;
    private final String packageName;
    private final String appKey;
    private final String appSecret;
    private final ApmSession session;

    public AppIdentity(Context context, String packageName, String appKey, String appSecret, ApmSession session) {
        this.context = context;
        this.packageName = packageName;
        this.appKey = appKey;
        this.appSecret = appSecret;
        this.session = session;
    }

    /** The package that installed the app, or "" when none is known. */
    public String getInstallerPackage() {
        try {
            String installer = context.getPackageManager().getInstallSourceInfo(packageName).getInstallingPackageName();
            return installer == null ? "" : installer;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public String getAppKey() {
        return appKey;
    }

    public String getAppSecret() {
        return appSecret;
    }

    public ApmSession getSession() {
        return session;
    }
}
