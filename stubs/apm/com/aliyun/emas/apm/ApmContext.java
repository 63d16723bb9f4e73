// Stand-in for the EMAS APM SDK core's ApmContext (the SDK's core is not available): only the
// current session, which SampleUtils reads for sampling. One session per process.
package com.aliyun.emas.apm;

import java.util.UUID;

public final class ApmContext {
    private static final ApmSession SESSION = new ApmSession(UUID.randomUUID().toString());

    private ApmContext() {
    }

    public static ApmSession getApmSession() {
        return SESSION;
    }
}
