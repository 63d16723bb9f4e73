/*
 * Holds one key and value pair of strings as a value that can't change once built, created through
 * the nested Builder, whose setters store a field and return the builder for chaining. Nothing is
 * required, so build() never throws and either string may be null.
 */
package com.aliyun.emas.apm.crash.internal.model;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/**
 * Immutable value of {@link CrashAnalysisReport.CustomAttribute} and its builder, written by hand in place of the generated
 * implementation: every property is held as given; primitive properties must be set before build().
 */
final class CustomAttributeImpl extends CrashAnalysisReport.CustomAttribute {
    private final String key;
    private final String value;

    private CustomAttributeImpl(String key, String value) {
        this.key = key;
        this.value = value;
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public String getValue() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        // Only other CustomAttributeImpl instances can be equal; two attributes with the same key
        // but different values are unequal, and a null string matches a null string.
        if (!(o instanceof CustomAttributeImpl)) return false;
        CustomAttributeImpl that = (CustomAttributeImpl) o;
        return Objects.equals(key, that.key) && Objects.equals(value, that.value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(key, value);
    }

    static final class Builder extends CrashAnalysisReport.CustomAttribute.Builder {
        private String key;
        private String value;

        Builder() {
        }

        /**
         * Copies both strings from an existing attribute, so one of them can be replaced before
         * build().
         */
        Builder(CrashAnalysisReport.CustomAttribute source) {
            this.key = source.getKey();
            this.value = source.getValue();
        }

        @Override
        public CrashAnalysisReport.CustomAttribute.Builder setKey(String key) {
            this.key = key;
            return this;
        }

        @Override
        public CrashAnalysisReport.CustomAttribute.Builder setValue(String value) {
            this.value = value;
            return this;
        }

        @Override
        public CrashAnalysisReport.CustomAttribute build() {
            return new CustomAttributeImpl(key, value);
        }
    }
}
