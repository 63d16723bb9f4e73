/*
 * Registers the ANR component with the component container under the name "ApmCrashAnalysisAnr".
 * It declares a required Context dependency, and its factory builds the component through
 * CrashAnalysisAnrComponentImpl.create. It also publishes the library version "1.1.0" under the
 * same name.
 */
package com.aliyun.emas.apm.crash.anr;

import android.content.Context;

import com.aliyun.emas.apm.components.Component;
import com.aliyun.emas.apm.components.ComponentContainer;
import com.aliyun.emas.apm.components.ComponentRegistrar;
import com.aliyun.emas.apm.components.Dependency;
import com.aliyun.emas.apm.crash.internal.CrashAnalysisAnrComponent;
import com.aliyun.emas.apm.platforminfo.LibraryVersionComponent;

import java.util.Arrays;
import java.util.List;

public class CrashAnalysisAnrRegistrar implements ComponentRegistrar {

    /**
     * Gets the Context from the container, which the required dependency declared in getComponents
     * supplies.
     */
    public final CrashAnalysisAnrComponent createComponent(ComponentContainer container) {
        return CrashAnalysisAnrComponentImpl.create(container.get(Context.class));
    }

    @Override
    public List<Component<?>> getComponents() {
        return Arrays.asList(
                Component.<CrashAnalysisAnrComponent>builder(CrashAnalysisAnrComponent.class)
                        .name("ApmCrashAnalysisAnr")
                        .add(Dependency.required(Context.class))
                        .factory(this::createComponent)
                        .build(),
                LibraryVersionComponent.create("ApmCrashAnalysisAnr", "1.1.0")
        );
    }
}
