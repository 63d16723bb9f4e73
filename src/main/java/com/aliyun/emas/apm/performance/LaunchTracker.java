/*
 * Singleton that decides when a launch session begins and forwards lifecycle callbacks to it. It
 * counts created and started Activities. The app constructor starts type 1. A pre-create with no
 * session and no started Activity starts type 2. A pre-restart after more than 30 s in the
 * background starts type 3. The session is finished when the created count returns to zero or a
 * type 3 launch replaces it. removeSession and the custom-span calls run on UiExecutor and act
 * only while their captured session is still the active one.
 */
package com.aliyun.emas.apm.performance;

import android.app.Activity;

import com.aliyun.emas.apm.concurrent.UiExecutor;

public class LaunchTracker implements ActivityListener {

    @Override
    public void onActivityPrePaused(Activity activity, long time) {

    }

    @Override
    public void onActivityPostDestroyed(Activity activity, long time) {
        // Floors at zero, so a destroy without a counted create cannot push the count negative.
        if (createdActivities > 0) {
            --createdActivities;
        }

        // With no Activities left, the session submits if it has an end time, and is then dropped.
        if (createdActivities == 0 && activeSession != null) {
            activeSession.finishLaunch();
            activeSession = null;
        }
    }

    @Override
    public void onActivityPostPaused(Activity activity, long time) {


    }

    @Override
    public void onActivityPostCreated(Activity activity, long time) {
        if (activeSession != null) {
            activeSession.onActivityPostCreated(activity, time);
        }
    }

    @Override
    public void onActivityPreStopped(Activity activity, long time) {

    }

    @Override
    public void onActivityPreStarted(Activity activity, long time) {
        if (null != activeSession) {
            activeSession.onActivityPreStarted(activity, time);
        }

    }

    @Override
    public void onActivityPostResumed(Activity activity, long time) {
        if (null != activeSession) {
            activeSession.onActivityPostResumed(activity, time);
        }

    }

    @Override
    public void onActivityPostStopped(Activity activity, long timestamp) {
        if (startedActivities > 0) {
            --startedActivities;
        }

        // Records when the app last had no started Activity; onActivityPreRestarted measures
        // background time from here.
        if (startedActivities == 0) {
            lastStopTime = timestamp;
        }
    }

    @Override
    public void onActivityPreDestroyed(Activity activity, long time) {

    }

    @Override
    public void onActivityPreRestarted(Activity activity, long time) {
        // 应用在后台超过 30 秒后重新回到前台，按新的启动记录
        if (startedActivities == 0 && time - lastStopTime > 30000) {
            // Example: stopped at 10,000 and restarted at 45,000 gives 35,000 > 30,000, so a type
            // 3 session begins. Restarting at 30,000 gives 20,000, and the current session
            // continues.
            if (activeSession != null) {
                activeSession.finishLaunch();
            }
            activeSession = new LaunchSession(time, activity);
            activeSession.setLaunchType(3);
        }

        if (activeSession != null) {
            activeSession.onActivityPreRestarted(activity, time);
        }
    }

    @Override
    public void onActivityPostRestarted(Activity activity, long time) {
        if (null != activeSession) {
            activeSession.onActivityPostRestarted(activity, time);
        }

    }

    @Override
    public void onActivityPreCreated(Activity activity, long time) {
        ++createdActivities;

        // A session from the app constructor is kept. Otherwise a new one starts only if no
        // Activity is started.
        if (activeSession == null) {
            if (startedActivities == 0) {
                activeSession = new LaunchSession(time, activity);
                activeSession.setLaunchType(2);
            }
        }

        if (activeSession != null) {
            activeSession.onActivityPreCreated(activity, time);
        }
    }

    @Override
    public void onActivityPostStarted(Activity activity, long time) {
        // Incremented at post-start and decremented at post-stop.
        ++startedActivities;

        if (activeSession != null) {
            activeSession.onActivityPostStarted(activity, time);
        }
    }

    @Override
    public void onActivityPreResumed(Activity activity, long time) {
        if (null != activeSession) {
            activeSession.onActivityPreResumed(activity, time);
        }
    }

    // 跟踪各个生命周期回调;
    // 根据Application 状态区分冷启动和热启动;
    // 追踪最新的Activity上报耗时，page;
    // 需要区分多种场景1. 启动后不滑动，直接退到后台 2. 启动后跳转 3. 启动后在当前页面退出（如果只有一个页面就是杀进程）

    private LaunchTracker() {

    }

    public static LaunchTracker getInstance() {
        return Holder.instance;
    }

    private abstract static class Holder {
        private static final LaunchTracker instance = new LaunchTracker();
    }

    /**
     * Cleared by onActivityPostDestroyed, or by removeSession after a submission.
     */
    private LaunchSession activeSession = null;

    private int startedActivities = 0;

    private long lastStopTime = 0;

    private int createdActivities = 0;

    /**
     * Replaces any existing session unconditionally.
     */
    public void startAppConstructor(long startTime) {
        LaunchSession session = new LaunchSession(startTime);
        this.activeSession = session;
        session.startAppConstructor(startTime);
        session.setLaunchType(1);
    }

    public void endAppConstructor(long endTime) {
        if (activeSession != null) {
            activeSession.endAppConstructor(endTime);
        }
    }

    public void startAttachBaseContext(long startTime) {
        if (activeSession != null) {
            activeSession.startAttachBaseContext(startTime);
        }
    }

    public void endAttachBaseContext(long endTime) {
        if (activeSession != null) {
            activeSession.endAttachBaseContext(endTime);
        }
    }

    public void startAppOnCreate(long startTime) {
        if (activeSession != null) {
            activeSession.startAppOnCreate(startTime);
        }
    }

    public void endAppOnCreate(long endTime) {
        if (activeSession != null) {
            activeSession.endAppOnCreate(endTime);
        }
    }

    public void removeSession(LaunchSession session) {
        // Clears only if the given session is still active, so an older session's late submission
        // never clears a newer one.
        UiExecutor.INSTANCE.execute(() -> {
            if (activeSession == session) {
                activeSession = null;
            }
        });
    }

    public void startCustomSpan(String spanName, long startTime) {
        // Captured now and compared again on UiExecutor. If the session was replaced in between,
        // the call is dropped.
        LaunchSession session = activeSession;
        if (session != null) {
            UiExecutor.INSTANCE.execute(() -> {
                LaunchSession active = activeSession;
                if (active != null && active == session) {
                    active.startCustomSpan(spanName, startTime);
                }
            });
        }
    }

    public void endCustomLaunch() {
        LaunchSession session = activeSession;
        if (session != null) {
            UiExecutor.INSTANCE.execute(() -> {
                LaunchSession active = activeSession;
                if (active != null && active == session) {
                    active.endCustomLaunch();
                }
            });
        }
    }

    public void endCustomSpan(String spanName, long endTime) {
        LaunchSession session = activeSession;
        if (session != null) {
            UiExecutor.INSTANCE.execute(() -> {
                LaunchSession active = activeSession;
                if (active != null && active == session) {
                    active.endCustomSpan(spanName, endTime);
                }
            });
        }
    }
}
