// Stand-in for the EMAS APM SDK core's keyvalue.CustomKeyValueProvider (the SDK's core is not
// available): the custom key/values attached to reports.
package com.aliyun.emas.apm.keyvalue;

import java.util.List;

public interface CustomKeyValueProvider {
    List<CustomKeyValue> getCachedCustomKeyValues();
}
