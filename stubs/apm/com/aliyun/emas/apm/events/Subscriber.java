// Stand-in for the EMAS APM SDK core's events.Subscriber (the SDK's core is not available): the
// SDK's event bus as the crash module receives it; the app's code calls none of its methods.
package com.aliyun.emas.apm.events;

public interface Subscriber {
}
