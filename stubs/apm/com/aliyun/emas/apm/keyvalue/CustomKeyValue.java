// Stand-in for the EMAS APM SDK core's keyvalue.CustomKeyValue (the SDK's core is not available): one
// custom key and its value.
package com.aliyun.emas.apm.keyvalue;

public final class CustomKeyValue {
    private final String key;
    private final String value;

    public CustomKeyValue(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
