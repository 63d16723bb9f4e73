// Stand-in for the EMAS APM SDK core's SpanKey (the SDK's core is not available): the map key of a
// sub-trace, its name and type.
package com.aliyun.emas.apm;

import java.util.Objects;

public final class SpanKey {
    private final String name;
    private final String type;

    public SpanKey(String name, String type) {
        this.name = name;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof SpanKey)) return false;
        SpanKey other = (SpanKey) o;
        return Objects.equals(name, other.name) && Objects.equals(type, other.type);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, type);
    }
}
