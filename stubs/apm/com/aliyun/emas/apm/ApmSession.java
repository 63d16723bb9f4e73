// Stand-in for the EMAS APM SDK core's ApmSession (the SDK's core is not available): the id of the
// current monitoring session.
package com.aliyun.emas.apm;

public final class ApmSession {
    private final String sessionId;

    public ApmSession(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getSessionId() {
        return sessionId;
    }
}
