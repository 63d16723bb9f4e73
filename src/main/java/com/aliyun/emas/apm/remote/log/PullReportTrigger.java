/*
 * Report trigger named tlog that asks the controller to pull remote log tasks. With pullEnabled
 * set, only periodic triggers pull, and only while the app is not in the background. Otherwise a
 * pull happens on each switch to the foreground or to the background.
 */
package com.aliyun.emas.apm.remote.log;

import com.aliyun.emas.apm.lifecycle.AppLifecycleSubject;
import com.aliyun.emas.apm.report.ReportTrigger;
import com.aliyun.emas.apm.report.TriggerType;

class PullReportTrigger implements ReportTrigger {
    final RemoteLogController controller;
    final boolean pullEnabled;
    PullReportTrigger(RemoteLogController controller, boolean pullEnabled) {
        this.controller = controller;
        this.pullEnabled = pullEnabled;
    }
    @Override
    public String name() {
        return "tlog";
    }

    @Override
    public void onReportTrigger(TriggerType type) {
        if (pullEnabled) {
            switch (type) {
                case PERIODIC:
                    if (!AppLifecycleSubject.getInstance().isBackground()) {
                        controller.pullTask();
                    }
                    break;
            }
        } else {
            switch (type) {
                case SWITCHING_FG:
                case SWITCHING_BG:
                    // Both switch cases fall through to this one pull, and any other trigger type
                    // does nothing.
                    controller.pullTask();
            }
        }
    }
}
