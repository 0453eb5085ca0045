/*
 * Holds the connection settings passed from the JS module to the MQTT service, together with the
 * intent-extra key names both sides share. The full constructor fills every field. The no-argument
 * constructor leaves the strings empty and the topic list null. The service builds an instance
 * from each connect intent and reads it back when connecting, resubscribing and unsubscribing.
 */
package com.ixbemex.yxgplugin.mqtt;

import java.util.ArrayList;
import java.util.List;

public class MqttConfig {

    // mqtt连接的必要参数
    public static final String BROKER_URL = "brokerUrl";
    public static final String CLIENT_ID = "clientID";
    public static final String USER_NAME = "username";

    private String serverUri = "";
    private String clientId = "";
    private String username = "";
    private String password = "";
    private String subTopic = "";
    private String pubTopic = "";
    /**
     * Extra topics resubscribed after each connect alongside subTopic; null only when the
     * no-argument constructor was used.
     */
    private List<String> subTopics;
    public static final String PASSWORD = "password";

    // 选填的字段
    public static final String SUBSCRIBE = "subscribe"; //订阅主题
    public static final String PUBLISH = "publish"; // 发布主题
    public static final String PAYLOAD = "payload";

    /**
     * Key for the string list of additional topics in a connect intent.
     */
    public static final String SUBSCRIBES = "subscribes";

    /**
     * Key for the single topic of a one-off subscribe request, kept separate from SUBSCRIBE, which
     * carries the main topic at connect time.
     */
    public static final String SUBSCRIBE_SEPARATELY = "subscribeSeparately";

    public MqttConfig() {}
    public MqttConfig(String brokerUrl, String clientId, String username, String password, String subTopic, String pubTopic, List<String> subTopics) {
        this.serverUri = brokerUrl;
        this.clientId = clientId;
        this.username = username;
        this.password = password;
        this.subTopic = subTopic;
        this.pubTopic = pubTopic;
        // A null list is replaced with an empty one, so configs built here can be iterated without
        // a null check.
        this.subTopics = subTopics != null ? subTopics : new ArrayList<>();
    }

    public String getServerUri() {
        return serverUri;
    }

    public String getClientId() {
        return clientId;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public String getSubTopic() {
        return subTopic;
    }

    public String getPubTopic() {
        return pubTopic;
    }

    /**
     * Returns the stored list itself, so topics a caller appends, as the service does for separate
     * subscribe requests, stay in this config.
     */
    public List<String> getSubTopics() {
        return subTopics;
    }
}
