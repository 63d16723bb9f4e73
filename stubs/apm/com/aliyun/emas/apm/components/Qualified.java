// Stand-in for the EMAS APM SDK core's component container (the SDK's core is not available): a type
// named by a qualifier annotation, e.g. the background ExecutorService.
package com.aliyun.emas.apm.components;

import java.lang.annotation.Annotation;
import java.util.Objects;

public final class Qualified<T> {
    private final Class<? extends Annotation> qualifier;
    private final Class<T> type;

    private Qualified(Class<? extends Annotation> qualifier, Class<T> type) {
        this.qualifier = qualifier;
        this.type = type;
    }

    public static <T> Qualified<T> qualified(Class<? extends Annotation> qualifier, Class<T> type) {
        return new Qualified<>(qualifier, type);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Qualified)) return false;
        Qualified<?> other = (Qualified<?>) o;
        return qualifier.equals(other.qualifier) && type.equals(other.type);
    }

    @Override
    public int hashCode() {
        return Objects.hash(qualifier, type);
    }
}
