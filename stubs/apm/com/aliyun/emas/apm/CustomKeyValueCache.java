// Stand-in for the EMAS APM SDK core's CustomKeyValueCache (the SDK's core is not available): the
// custom key/values attached to every event; a copy of the list is handed out.
package com.aliyun.emas.apm;

import com.aliyun.emas.apm.keyvalue.CustomKeyValue;

import java.util.ArrayList;
import java.util.List;

public final class CustomKeyValueCache {
    private static final CustomKeyValueCache INSTANCE = new CustomKeyValueCache();

    private final List<CustomKeyValue> values = new ArrayList<>();

    public static CustomKeyValueCache getInstance() {
        return INSTANCE;
    }

    public synchronized List<CustomKeyValue> getCachedCustomKeyValues() {
        return new ArrayList<>(values);
    }
}
