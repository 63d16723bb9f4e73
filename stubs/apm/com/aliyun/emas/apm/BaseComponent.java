// Stand-in for the EMAS APM SDK core's BaseComponent (the SDK's core is not available): a product the
// app lists in ApmOptions' components, named by its product id.
package com.aliyun.emas.apm;

public abstract class BaseComponent {
    public abstract String getProductId();
}
