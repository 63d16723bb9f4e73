// Stand-in for the EMAS APM SDK's remote log rule (the SDK's remote log is not available): the "tlog"
// rule's pull settings: whether tasks are pulled periodically, the pull model and the interval (ms).
package com.aliyun.emas.apm.remote.log;

import com.aliyun.emas.apm.settings.EventRule;

public class PullEventRule extends EventRule {
    private boolean pullEnabled;
    private Integer pullModel;
    private Long pullInterval;

    public boolean isPullEnabled() {
        return pullEnabled;
    }

    public void setPullEnabled(boolean pullEnabled) {
        this.pullEnabled = pullEnabled;
    }

    public Integer getPullModel() {
        return pullModel;
    }

    public void setPullModel(Integer pullModel) {
        this.pullModel = pullModel;
    }

    public Long getPullInterval() {
        return pullInterval;
    }

    public void setPullInterval(Long pullInterval) {
        this.pullInterval = pullInterval;
    }
}
