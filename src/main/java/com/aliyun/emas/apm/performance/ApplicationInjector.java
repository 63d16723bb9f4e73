/*
 * Static hooks that record the start and end of the Application constructor, attachBaseContext and
 * onCreate into LaunchTracker, each stamped with wall-clock millis at call time.
 */
package com.aliyun.emas.apm.performance;

final public class ApplicationInjector {

    public static void attachBaseContextEnd() {
        // Each start hook needs a matching end hook so LaunchTracker has both edges of that stage.
        LaunchTracker.getInstance().endAttachBaseContext(System.currentTimeMillis());
    }

    public static void attachBaseContextStart() {
        LaunchTracker.getInstance().startAttachBaseContext(System.currentTimeMillis());
    }

    public static void constructorEnd() {
        LaunchTracker.getInstance().endAppConstructor(System.currentTimeMillis());
    }

    public static void constructorStart() {
        LaunchTracker.getInstance().startAppConstructor(System.currentTimeMillis());
    }

    public static void onCreateEnd() {
        LaunchTracker.getInstance().endAppOnCreate(System.currentTimeMillis());
    }

    public static void onCreateStart() {
        LaunchTracker.getInstance().startAppOnCreate(System.currentTimeMillis());
    }
}
