// Stand-in for the Umeng push SDK's vendor-notification click helper: the tapped notification's
// intent carries the message JSON in the extra EXTRA_MESSAGE, which is parsed and handed to
// onMessage. An intent without a parsable message gives no callback.
package com.umeng.message;

import android.app.Activity;
import android.content.Intent;

import com.umeng.message.entity.UMessage;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class UmengNotifyClick {
    public static final String EXTRA_MESSAGE = "umeng_message";

    public abstract void onMessage(UMessage message);

    public void onCreate(Activity activity, Intent intent) {
        deliver(intent);
    }

    public void onNewIntent(Intent intent) {
        deliver(intent);
    }

    private void deliver(Intent intent) {
        String body = intent == null ? null : intent.getStringExtra(EXTRA_MESSAGE);
        if (body == null) {
            return;
        }
        try {
            onMessage(new UMessage(new JSONObject(body)));
        } catch (JSONException ignored) {
            // Not a message: the caller's own timeout handles the tap.
        }
    }
}
