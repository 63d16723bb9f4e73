/*
 * Adapts the ANR controller to the CrashAnalysisAnrComponent interface. create builds a
 * FileStore-backed AnrNativeController and keeps the newest instance in the static field.
 * prepareAnrSession records the session and starts native monitoring only on supported SDK levels.
 * setAnrHandler passes the handler down to ApmNativeAnr.
 */
package com.aliyun.emas.apm.crash.anr;

import android.content.Context;
import android.os.Build;

import com.aliyun.emas.apm.crash.internal.CrashAnalysisAnrComponent;
import com.aliyun.emas.apm.crash.internal.CrashAnalysisAnrHandler;
import com.aliyun.emas.apm.crash.internal.Logger;
import com.aliyun.emas.apm.crash.internal.persistence.FileStore;

public class CrashAnalysisAnrComponentImpl implements CrashAnalysisAnrComponent {
    public String sessionId;

    public AnrNativeController anrController;

    public static CrashAnalysisAnrComponentImpl instance;

    public CrashAnalysisAnrComponentImpl(AnrNativeController anrController) {
        this.anrController = anrController;
    }

    /**
     * Each call replaces the static instance, so it always refers to the most recently created
     * component.
     */
    public static CrashAnalysisAnrComponentImpl create(Context context) {
        AnrNativeController anrNativeController = new AnrNativeController(context, new FileStore(context));
        instance = new CrashAnalysisAnrComponentImpl(anrNativeController);

        return instance;
    }

    @Override
    public boolean isAnrDetectedSupported() {
        // Supported up to API level 36 inclusive; on newer levels prepareAnrSession does nothing.
        return Build.VERSION.SDK_INT <= 36;
    }

    @Override
    public void prepareAnrSession(String sessionId) {
        // The boolean from startSession is dropped, so callers cannot tell whether monitoring
        // actually started.
        if (isAnrDetectedSupported()) {
            //open anr monitor
            Logger.getLogger().v("prepare anr open session: " + sessionId);
            this.sessionId = sessionId;
            this.anrController.startSession(sessionId);
        }
    }

    @Override
    public void setAnrHandler(CrashAnalysisAnrHandler anrHandler) {
        this.anrController.setHandler(anrHandler);
    }
}
