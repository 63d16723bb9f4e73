// Stand-in for the EMAS APM SDK core's component container (the SDK's core is not available): what
// a component factory reads its dependencies from.
package com.aliyun.emas.apm.components;

import com.aliyun.emas.apm.inject.Deferred;

public interface ComponentContainer {
    <T> T get(Class<T> type);

    <T> T get(Qualified<T> qualified);

    <T> Deferred<T> getDeferred(Class<T> type);
}
