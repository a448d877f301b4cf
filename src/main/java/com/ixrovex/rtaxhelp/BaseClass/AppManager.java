/*
 * Keeps one process-wide list of open activities so that any screen can close the others or all of
 * them. BaseActivity adds each activity in onCreate and removes it in onDestroy. Both finish loops
 * walk a copy of the list, so a removeActivity call made while the loop runs cannot change the
 * list being iterated.
 */
package com.ixrovex.rtaxhelp.BaseClass;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * 打开的页面栈
 */
public class AppManager {

    private static AppManager instance;
    private final List<Activity> activities = new ArrayList<>();

    public static AppManager getInstance() {
        if (instance == null) {
            instance = new AppManager();
        }
        return instance;
    }

    public void addActivity(Activity activity) {
        activities.add(activity);
    }

    public void removeActivity(Activity activity) {
        activities.remove(activity);
    }

    /**
     * 关闭除指定页面外的所有页面
     */
    public void finishAllExcept(Class<?> cls) {
        for (Activity activity : new ArrayList<>(activities)) {
            // Compares the exact runtime class, so a subclass of cls does not count as a match and
            // is finished too.
            if (activity.getClass() != cls) {
                activity.finish();
            }
        }
    }

    /**
     * 退出程序
     */
    public void exitApp() {
        for (Activity activity : new ArrayList<>(activities)) {
            activity.finish();
        }
        activities.clear();
    }

    public void exitApp(Context context) {
        exitApp();
    }
}
