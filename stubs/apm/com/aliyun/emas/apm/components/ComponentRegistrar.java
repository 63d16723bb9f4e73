// Stand-in for the EMAS APM SDK core's component container (the SDK's core is not available): a
// module's list of components.
package com.aliyun.emas.apm.components;

import java.util.List;

public interface ComponentRegistrar {
    List<Component<?>> getComponents();
}
