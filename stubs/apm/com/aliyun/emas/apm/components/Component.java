// Stand-in for the EMAS APM SDK core's component container (the SDK's core is not available): a
// component's type, name, dependencies and factory, as the app's registrars declare them. Nothing
// in this build assembles a container from them.
package com.aliyun.emas.apm.components;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Component<T> {
    private final Class<T> type;
    private final String name;
    private final List<Dependency> dependencies;
    private final ComponentFactory<T> factory;
    private final boolean eagerInDefaultApp;

    private Component(Class<T> type, String name, List<Dependency> dependencies, ComponentFactory<T> factory, boolean eagerInDefaultApp) {
        this.type = type;
        this.name = name;
        this.dependencies = Collections.unmodifiableList(dependencies);
        this.factory = factory;
        this.eagerInDefaultApp = eagerInDefaultApp;
    }

    public static <T> Builder<T> builder(Class<T> type) {
        return new Builder<>(type);
    }

    public Class<T> getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public List<Dependency> getDependencies() {
        return dependencies;
    }

    public ComponentFactory<T> getFactory() {
        return factory;
    }

    public boolean isEagerInDefaultApp() {
        return eagerInDefaultApp;
    }

    public static final class Builder<T> {
        private final Class<T> type;
        private String name;
        private final List<Dependency> dependencies = new ArrayList<>();
        private ComponentFactory<T> factory;
        private boolean eagerInDefaultApp;

        private Builder(Class<T> type) {
            this.type = type;
        }

        public Builder<T> name(String name) {
            this.name = name;
            return this;
        }

        public Builder<T> add(Dependency dependency) {
            dependencies.add(dependency);
            return this;
        }

        public Builder<T> factory(ComponentFactory<T> factory) {
            this.factory = factory;
            return this;
        }

        public Builder<T> eagerInDefaultApp() {
            this.eagerInDefaultApp = true;
            return this;
        }

        public Component<T> build() {
            return new Component<>(type, name, new ArrayList<>(dependencies), factory, eagerInDefaultApp);
        }
    }
}
