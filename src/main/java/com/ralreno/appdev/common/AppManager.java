/*
 * A single shared instance whose AppExit finishes this activity and those below it in the task
 * that share its affinity; a context that is not an Activity does nothing.
 */
package com.ralreno.appdev.common;

import android.app.Activity;
import android.content.Context;

/**
 * 应用的 Activity 管理
 */
public class AppManager {

    private static final AppManager INSTANCE = new AppManager();

    public static AppManager getAppManager() {
        return INSTANCE;
    }

    /**
     * 退出应用：结束当前任务中本应用的全部 Activity
     */
    public void AppExit(Context context) {
        if (context instanceof Activity) {
            ((Activity) context).finishAffinity();
        }
    }
}
