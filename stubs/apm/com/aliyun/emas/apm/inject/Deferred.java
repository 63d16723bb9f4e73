// Stand-in for the EMAS APM SDK core's inject.Deferred (the SDK's core is not available): a component
// that may become available later; the handler runs once it is.
package com.aliyun.emas.apm.inject;

public interface Deferred<T> {
    interface DeferredHandler<T> {
        void handle(T value);
    }

    void whenAvailable(DeferredHandler<T> handler);
}
