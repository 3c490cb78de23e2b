// Stand-in for the iFlytek speech SDK's usage statistics (not available here): it reports events to
// iFlytek's cloud service, which can't be had here, so this one only logs them.
package com.iflytek.sunflower;

import android.content.Context;
import android.util.Log;

/**
 * 统计事件：只写日志
 */
public class FlowerCollector {

    public static void onEvent(Context context, String eventId) {
        Log.i("FlowerCollector", eventId);
    }
}
