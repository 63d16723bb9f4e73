// Stand-in for the EMAS APM SDK core's component container (the SDK's core is not available): one
// dependency of a component: a type or a qualified type, needed at once or deferred.
package com.aliyun.emas.apm.components;

public final class Dependency {
    private final Object target;
    private final boolean deferred;

    private Dependency(Object target, boolean deferred) {
        this.target = target;
        this.deferred = deferred;
    }

    public static Dependency required(Class<?> type) {
        return new Dependency(type, false);
    }

    public static Dependency required(Qualified<?> qualified) {
        return new Dependency(qualified, false);
    }

    public static Dependency deferred(Class<?> type) {
        return new Dependency(type, true);
    }

    public Object getTarget() {
        return target;
    }

    public boolean isDeferred() {
        return deferred;
    }
}
