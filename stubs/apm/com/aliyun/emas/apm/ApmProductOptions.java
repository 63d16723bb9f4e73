// Stand-in for the EMAS APM SDK core's ApmProductOptions (the SDK's core is not available): the base
// of a product's own options (crash, performance), handed to Apm in ApmOptions' product options.
package com.aliyun.emas.apm;

public abstract class ApmProductOptions {
}
