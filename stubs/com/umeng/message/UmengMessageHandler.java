// Stand-in for the Umeng push SDK's message handler: custom messages are left to subclasses; the
// default for notification messages shows the message's title and text as a system notification.
package com.umeng.message;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

import com.umeng.message.entity.UMessage;

public class UmengMessageHandler {
    static final String CHANNEL_ID = "umeng_push";

    public void dealWithCustomMessage(Context context, UMessage message) {
    }

    public void dealWithNotificationMessage(Context context, UMessage message) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager == null || message == null) {
            return;
        }
        manager.createNotificationChannel(
                new NotificationChannel(CHANNEL_ID, "Push", NotificationManager.IMPORTANCE_DEFAULT));
        Notification notification = new Notification.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_notify_chat)
                .setContentTitle(message.title)
                .setContentText(message.text)
                .setAutoCancel(true)
                .build();
        String tag = message.msg_id == null ? "" : message.msg_id;
        int id = tag.hashCode();
        message.setNotifyTag(tag, id);
        manager.notify(tag, id, notification);
    }
}
