// Stand-in for the EMAS APM SDK core's ApmContext (the SDK's core is not available): the options
// Apm.preStart was given, the application's context, and the current session, which SampleUtils
// reads for sampling. No component container runs in this build, so get() finds no component.
package com.aliyun.emas.apm;

import android.content.Context;

import java.util.UUID;

public final class ApmContext {
    private static final ApmSession SESSION = new ApmSession(UUID.randomUUID().toString());
    private static final ApmContext INSTANCE = new ApmContext();

    private volatile ApmOptions options;

    private ApmContext() {
    }

    public static ApmContext getInstance() {
        return INSTANCE;
    }

    public static ApmSession getApmSession() {
        return SESSION;
    }

    void setOptions(ApmOptions options) {
        this.options = options;
    }

    public ApmOptions getOptions() {
        return options;
    }

    public Context getApplicationContext() {
        ApmOptions current = options;
        return current == null || current.getApplication() == null ? null : current.getApplication().getApplicationContext();
    }

    /** The component of [type]; null, since no container assembles components here. */
    public <T> T get(Class<T> type) {
        return null;
    }
}
