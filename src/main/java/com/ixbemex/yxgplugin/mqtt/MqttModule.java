/*
 * Bridges uni-app JS calls to the MQTT service, and service events back to the page. Each JS
 * method packs its arguments into an Intent carrying an action constant from MqttService and
 * starts the service, so the work happens there and nothing returns synchronously. Results come
 * back through EventManager: the module registers itself when constructed and forwards every event
 * as a global event. connectMQTT has to succeed before subscribe and publishMessage have any
 * effect, because the service acts on those only while connected.
 */
package com.ixbemex.yxgplugin.mqtt;

import android.content.Context;
import android.content.Intent;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.ixbemex.yxgplugin.mqtt.event.Event;
import com.ixbemex.yxgplugin.mqtt.event.EventListener;
import com.ixbemex.yxgplugin.mqtt.event.EventManager;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.common.UniModule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class MqttModule extends UniModule implements EventListener {

    private static final String TAG = MqttModule.class.getName();

    public MqttModule() {
        // Registration happens per instance at construction, so each module instance receives
        // every emitted event.
        EventManager.getInstance().addListener(this);
    }

    /**
     * Hands each event to the page as a global event named after its type (for a message: its topic).
     */
    @Override
    public void onEvent(Event event) {
        Map<String, Object> params = new HashMap<>();
        params.put("type", event.getType());
        params.put("data", event.getData());
        // Listeners get a map holding type and data; for "connected" the data is 0, and for a
        // message it is the payload string.
        mUniSDKInstance.fireGlobalEventCallback(event.getType(), params);
    }

    @UniJSMethod(uiThread = true)
    public void connectMQTT(JSONObject config) {
        
        // brokerUrl, username and password are read under their MqttConfig keys; clientId and
        // subTopic use literal names that differ from the intent keys.
        String brokerUrl = config.getString(MqttConfig.BROKER_URL);
        String clientId = config.getString("clientId");
        String username =  config.getString(MqttConfig.USER_NAME);
        String password = config.getString(MqttConfig.PASSWORD);
        String subTopic = config.getString("subTopic");
        // 组装的字段
        ArrayList<String> subTopics = new ArrayList<>();
        // "subScribes" is optional; without it only subTopic is subscribed.
        JSONArray subscribes = config.getJSONArray("subScribes");
        // The null check in the loop condition makes a missing array yield an empty list.
        for (int i=0;subscribes != null && i<subscribes.size();i++){
            subTopics.add(subscribes.getString(i));
        }

        Context context = mUniSDKInstance.getContext();
        Intent intent = new Intent(context, MqttService.class);
        intent.setAction(MqttService.MQTT_CONNECT);
        // The extras use MqttConfig keys, which is what MqttService reads in its MQTT_CONNECT
        // case; no publish topic is sent, so the service's config holds a null pubTopic.
        intent.putExtra(MqttConfig.BROKER_URL, brokerUrl);
        intent.putExtra(MqttConfig.CLIENT_ID, clientId);
        intent.putExtra(MqttConfig.USER_NAME, username);
        intent.putExtra(MqttConfig.PASSWORD, password);
        intent.putExtra(MqttConfig.SUBSCRIBE, subTopic);
        intent.putStringArrayListExtra(MqttConfig.SUBSCRIBES, subTopics);
        context.startService(intent);
    }

    @UniJSMethod (uiThread = true)
    public void subscribe(JSONObject config) {
        // The service subscribes this single topic at QoS 1, but only if it is already connected.
        String topic = config.getString("subTopic");
        Context context = mUniSDKInstance.getContext();
        Intent intent = new Intent(context, MqttService.class);

        intent.setAction(MqttService.MQTT_SUBSCRIBE_MESSAGE);
        intent.putExtra(MqttConfig.SUBSCRIBE_SEPARATELY, topic);

        context.startService(intent);
    }

    @UniJSMethod(uiThread = true)
    public void publishMessage(JSONObject config){
        // The service publishes pubContent to pubTopic at QoS 1; when not connected, it only logs
        // a warning and the message is dropped.
        String topic = config.getString("pubTopic");
        String content = config.getString("pubContent");
        Context context = mUniSDKInstance.getContext();
        Intent intent = new Intent(context, MqttService.class);
        intent.setAction(MqttService.MQTT_PUBLISH_MESSAGE);
        intent.putExtra(MqttConfig.PUBLISH, topic);
        intent.putExtra(MqttConfig.PAYLOAD, content);

        context.startService(intent);
    }

    @UniJSMethod(uiThread = true)
    public void disconnectedMQTT() {
        Context context = mUniSDKInstance.getContext();
        Intent intent = new Intent(context, MqttService.class);
        intent.setAction(MqttService.MQTT_DISCONNECT);
        context.startService(intent);
    }



    @UniJSMethod(uiThread = true)
    public void startService(){
        Context context = mUniSDKInstance.getContext();
        Intent intent = new Intent(context, MqttService.class);
        intent.setAction(MqttService.MQTT_EMPTY_TASK);
        context.startService(intent);
    }

    @UniJSMethod
    public void stopMqttService() {
        Context context = mUniSDKInstance.getContext();
        Intent intent = new Intent(context, MqttService.class);
        context.stopService(intent);
    }

}
