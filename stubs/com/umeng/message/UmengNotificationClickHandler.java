// Stand-in for the Umeng push SDK's notification click handler: the default opens the app, and
// helpers dismiss the message's notification and update the badge.
package com.umeng.message;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.umeng.message.entity.UMessage;

public class UmengNotificationClickHandler {
    public void handleMessage(Context context, UMessage message) {
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (launch != null) {
            context.startActivity(launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    public void dismissNotification(Context context, UMessage message) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager != null && message != null) {
            manager.cancel(message.getNotifyTag(), message.getNotifyId());
        }
    }

    /** The stand-in device has no launcher badge, so there is nothing to update. */
    public void changeBadgeNum(Context context, UMessage message) {
    }
}
