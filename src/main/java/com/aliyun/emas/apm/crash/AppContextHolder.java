/*
 * Works out the app's development platform from its bundled assets and caches the answer for the
 * life of this holder. The first call to either getter builds a PlatformInfo, which checks for the
 * Flutter notices asset through hasAsset. Later calls reuse that cached object. The name is
 * "Flutter" when the asset opens and null otherwise, and the version is always null as written.
 */
package com.aliyun.emas.apm.crash;

import android.content.Context;

import com.aliyun.emas.apm.crash.internal.Logger;

import java.io.IOException;
import java.io.InputStream;

public class AppContextHolder {
    private final Context context;
    private PlatformInfo cachedInfo;

    public AppContextHolder(Context context) {
        this.context = context;
        this.cachedInfo = null;
    }

    /**
     * Built only once per holder, by getPlatformInfo, so the asset probe runs on first use and not
     * at construction.
     */
    private class PlatformInfo {
        private final String name;
        private final String version;

        private PlatformInfo() {
            String name = null;
            String version = null;
            if (hasAsset("flutter_assets/NOTICES.Z")) {
                name = "Flutter";
                Logger.getLogger().v("Development platform is: " + name);
            }
            this.name = name;
            this.version = version;
        }
    }


    /**
     * Lazy, unsynchronized cache: two threads racing on the first call may each build and probe,
     * with the last write kept.
     */
    private PlatformInfo getPlatformInfo() {
        if (cachedInfo == null) {
            cachedInfo = new PlatformInfo();
        }
        return this.cachedInfo;
    }

    public String getPlatformVersion() {
        return getPlatformInfo().version;
    }

    public String getPlatformName() {
        return getPlatformInfo().name;
    }

    /**
     * Opening the asset is the whole test, so the stream is closed at once; a missing asset shows
     * up as IOException and gives false.
     */
    private boolean hasAsset(String path) {
        if (context.getAssets() == null) {
            return false;
        }

        try {
            final InputStream stream = context.getAssets().open(path);
            if (stream != null) {
                stream.close();
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
