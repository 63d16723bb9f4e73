// Stand-in for the EMAS APM SDK core's platforminfo.LibraryVersionComponent (the SDK's core is not
// available): a component that only records a module's name and version.
package com.aliyun.emas.apm.platforminfo;

import com.aliyun.emas.apm.components.Component;

public final class LibraryVersionComponent {
    private final String name;
    private final String version;

    private LibraryVersionComponent(String name, String version) {
        this.name = name;
        this.version = version;
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public static Component<?> create(String name, String version) {
        LibraryVersionComponent value = new LibraryVersionComponent(name, version);
        return Component.builder(LibraryVersionComponent.class).name(name).factory(container -> value).build();
    }
}
