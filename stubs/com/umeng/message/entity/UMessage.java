// Stand-in for the Umeng push SDK's message entity: a push message built from the JSON the push
// cloud (here the host example) sends: msg_id, title, text, custom, extra.
package com.umeng.message.entity;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class UMessage {
    public String msg_id;
    public String title;
    public String text;
    public String custom;
    public Map<String, String> extra = new HashMap<>();

    private final JSONObject raw;
    private String notifyTag = "";
    private int notifyId;

    public UMessage(JSONObject raw) {
        this.raw = raw == null ? new JSONObject() : raw;
        msg_id = this.raw.optString("msg_id", "");
        title = this.raw.optString("title", "");
        text = this.raw.optString("text", "");
        // A custom body sent as a JSON object is kept as its JSON text, the way it travels.
        Object body = this.raw.opt("custom");
        custom = body == null ? "" : String.valueOf(body);
        JSONObject extras = this.raw.optJSONObject("extra");
        if (extras != null) {
            for (Iterator<String> keys = extras.keys(); keys.hasNext(); ) {
                String key = keys.next();
                extra.put(key, extras.optString(key));
            }
        }
    }

    public JSONObject getRaw() {
        return raw;
    }

    /** Tag of the notification shown for this message, "" until one is shown. */
    public String getNotifyTag() {
        return notifyTag;
    }

    /** Id of the notification shown for this message, 0 until one is shown. */
    public int getNotifyId() {
        return notifyId;
    }

    public void setNotifyTag(String tag, int id) {
        notifyTag = tag;
        notifyId = id;
    }
}
