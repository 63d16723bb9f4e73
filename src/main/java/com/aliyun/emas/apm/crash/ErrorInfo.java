/*
 * Mutable name/value pair that is equal to another ErrorInfo when both the names and the values
 * match, with two nulls counting as equal; CrashSessionManager uses it to pass network type and
 * subtype into crash metadata.
 */
package com.aliyun.emas.apm.crash;

import android.text.TextUtils;

public class ErrorInfo {

    private String name;
    private String value;

    public String getValue() {
        return value;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        }
        if (!(o instanceof ErrorInfo)) {
            return false;
        }
        return TextUtils.equals(name, ((ErrorInfo) o).name)
                && TextUtils.equals(value, ((ErrorInfo) o).value);
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void setName(String name) {
        this.name = name;
    }
}
