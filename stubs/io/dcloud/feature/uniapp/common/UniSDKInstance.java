// Stand-in for the uni-app runtime's page instance: its context, and global events to the page,
// printed as "event <name> <json>" lines on standard output.
package io.dcloud.feature.uniapp.common;

import android.content.Context;

import com.alibaba.fastjson.JSON;

import java.util.Map;

public class UniSDKInstance {
    private final Context context;

    public UniSDKInstance(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public void fireGlobalEventCallback(String eventName, Map<String, Object> params) {
        System.out.println("event " + eventName + " " + JSON.toJSONString(params));
    }
}
