/*
 * Contract for looking up event rules by event name, either blocking or through a task, and for
 * registering per-name rule transforms.
 */
package com.aliyun.emas.apm.settings;

import com.google.android.gms.tasks.Task;

public interface SettingProvider {

    Task<EventRule> getEventRuleAsync(String eventName);

    EventRule getEventRuleSync(String eventName);

    void setTransform(String eventName, EventRuleTransform transform);
}
