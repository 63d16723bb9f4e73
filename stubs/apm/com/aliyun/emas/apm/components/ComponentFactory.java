// Stand-in for the EMAS APM SDK core's component container (the SDK's core is not available): builds
// one component from the container.
package com.aliyun.emas.apm.components;

public interface ComponentFactory<T> {
    T create(ComponentContainer container);
}
