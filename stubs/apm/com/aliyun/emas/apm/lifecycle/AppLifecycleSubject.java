// Stand-in for the EMAS APM SDK core's lifecycle.AppLifecycleSubject (the SDK's core is not
// available): counts started activities of the application it is registered with (Apm.preStart
// registers it) and tells its observers when the first starts or the last stops.
package com.aliyun.emas.apm.lifecycle;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.concurrent.CopyOnWriteArrayList;

public final class AppLifecycleSubject implements Application.ActivityLifecycleCallbacks {
    private static final AppLifecycleSubject INSTANCE = new AppLifecycleSubject();

    private final CopyOnWriteArrayList<LifecycleObserver> observers = new CopyOnWriteArrayList<>();
    private int started;

    public static AppLifecycleSubject getInstance() {
        return INSTANCE;
    }

    public void addObserver(LifecycleObserver observer) {
        observers.addIfAbsent(observer);
    }

    public void removeObserver(LifecycleObserver observer) {
        observers.remove(observer);
    }

    public synchronized boolean isBackground() {
        return started == 0;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        boolean toForeground;
        synchronized (this) {
            toForeground = started++ == 0;
        }
        if (toForeground) {
            for (LifecycleObserver observer : observers) observer.onForeground(activity);
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        boolean toBackground;
        synchronized (this) {
            if (started > 0) started--;
            toBackground = started == 0;
        }
        if (toBackground) {
            for (LifecycleObserver observer : observers) observer.onBackground(activity);
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
