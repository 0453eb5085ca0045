/*
 * Runs the MQTT client inside an Android service, driven by intents whose action selects connect,
 * subscribe, publish, disconnect or a no-op. Connection setup runs on a private HandlerThread.
 * Client callbacks push messages and status changes to EventManager as events named "connected",
 * "disconnected", "subscribe" or a message's topic. A shared atomic status blocks overlapping
 * connects and tells the network receiver whether the client is down. The config replaced by each
 * connect intent supplies the broker, the credentials and the topics resubscribed after every
 * connect; subscribe and publish act only while the client reports connected.
 */
package com.ixbemex.yxgplugin.mqtt;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.util.Log;

import com.ixbemex.yxgplugin.mqtt.event.EventManager;

import info.mqtt.android.service.Ack;
import info.mqtt.android.service.MqttAndroidClient;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttMessage;

public class MqttService extends Service {

    private static final String TAG = MqttService.class.getName();


    public static final String MQTT_CONNECT = "MQTT_CONNECT"; // 连接 MQTT 服务器
    public static final String MQTT_DISCONNECT = "MQTT_DISCONNECT"; // 断开 MQTT 服务器
    public static final String MQTT_SUBSCRIBES_MESSAGE = "MQTT_SUBSCRIBES_MESSAGE"; // 订阅主题
    public static final String MQTT_SUBSCRIBE_MESSAGE = "MQTT_SUBSCRIBE_MESSAGE";
    public static final String MQTT_PUBLISH_MESSAGE = "MQTT_PUBLISH_MESSAGE"; // 发布主题的消息
    public static final String MQTT_EMPTY_TASK = "MQTT_EMPTY_TASK"; // 开启 MQTT_Service
    /**
     * Passed to the connect options, so the client exchanges keep-alive pings with the broker at
     * this interval when idle.
     */
    private static final int KEEP_ALIVE_INTERVAL_SECONDS = 30; // MQTT 心跳包间隔(单位：秒)
    /**
     * Seconds the client waits for the broker to accept a connect before the attempt fails.
     */
    private static final int CONNECTION_TIMEOUT_DEFAULT_SECONDS = 10;
    /**
     * Milliseconds before a possible "disconnected" event; repeated triggers within this window
     * collapse into a single check.
     */
    private static final int CONNECTION_LOST_DEBOUNCE_TIME = 5000;

    /**
     * True while a delayed disconnect check is queued; it is set under the service's lock and
     * cleared on the handler thread once the check has run.
     */
    private boolean isConnectionLostPending = false;

    /**
     * MANUAL_DISCONNECTED is set by every call to disconnect, including the cleanup inside
     * connect, not only by user requests.
     */
    public enum ConnectionStatus {
        NONE,
        CONNECTING,
        CONNECTED,
        MANUAL_DISCONNECTED
    }

    /**
     * Read and written from the main thread, the handler thread and client callbacks, hence the
     * atomic holder.
     */
    private final AtomicReference<ConnectionStatus> connectionStatus = new AtomicReference<ConnectionStatus>(ConnectionStatus.NONE);


    private WifiManager wifiManager;
    private MqttAndroidClient  mqttClient;
    private MqttConfig mqttConfig;
    private HandlerThread handlerThread;
    private Handler handler;//任务线程

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "Start service....");
        wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        // A dedicated thread keeps connect setup and the delayed checks off the main thread;
        // onDestroy quits it.
        handlerThread = new HandlerThread("MqttServiceThread");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());

        // An empty config until the first MQTT_CONNECT, so getSubTopics returns null before then.
        mqttConfig = new MqttConfig();

        registerNetworkReceiver();
    }

    private void registerNetworkReceiver() {
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        this.registerReceiver(networkReceiver, filter);
    }

    /**
     * Reacts only when the client is down, whether disconnected manually or never connected or
     * failed, and the network is reachable; it then schedules the debounced "disconnected" event
     * rather than reconnecting.
     */
    private final BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "Network has changed");
            if (connectionStatus.get() == ConnectionStatus.MANUAL_DISCONNECTED || connectionStatus.get() == ConnectionStatus.NONE) {
                if (isNetworkReachable()) {
                    connectionLostHandler();
                }
            }
        }
    };



    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system delivers a null intent when it restarts a sticky service; that case is
        // ignored and the service stays alive.
        if (intent == null || intent.getAction() == null) {
           return START_STICKY;
        }

        switch (intent.getAction()) {
            // When the config already has a list, the topic is appended to it so connectComplete
            // resubscribes it later; it is also subscribed now at QoS 1 if connected.
            case MQTT_SUBSCRIBE_MESSAGE:
                String subTopic = intent.getStringExtra(MqttConfig.SUBSCRIBE_SEPARATELY);
                if (subTopic != null)  {
                    List<String> topics = mqttConfig.getSubTopics();
                    if (topics == null) {
                        topics = new ArrayList<>();
                    }
                    topics.add(subTopic);

                    // 订阅主题
                    ArrayList<Subscriber> subscribers = new ArrayList<>();
                    subscribers.add(new Subscriber(subTopic, 1));
                    subscribe(subscribers);
                }
                break;
            case MQTT_PUBLISH_MESSAGE:
                String pubTopic = intent.getStringExtra(MqttConfig.PUBLISH);
                String msg = intent.getStringExtra(MqttConfig.PAYLOAD);
                publish(pubTopic, msg);
                break;
            case MQTT_DISCONNECT:
                disconnect(true);
                break;
            // Subscribes each listed topic at QoS 1 without recording it in the config, so these
            // topics are not resubscribed after a reconnect.
            case MQTT_SUBSCRIBES_MESSAGE:
                ArrayList<String> subTopics = intent.getStringArrayListExtra(MqttConfig.SUBSCRIBES);
                if (subTopics != null) {
                    ArrayList<Subscriber> subscribers = new ArrayList<>();
                    for (String topic : subTopics) {
                        subscribers.add(new Subscriber(topic, 1));
                    }
                    subscribe(subscribers);
                }
            break;
            // 根据 action = MQTT_CONNECT 启动 `MQTT连接`任务
            case MQTT_CONNECT:
                String brokerUrl = intent.getStringExtra(MqttConfig.BROKER_URL);
                String clientId = intent.getStringExtra(MqttConfig.CLIENT_ID);
                String username = intent.getStringExtra(MqttConfig.USER_NAME);
                String password = intent.getStringExtra(MqttConfig.PASSWORD);
                String subscribe = intent.getStringExtra(MqttConfig.SUBSCRIBE);
                String publish =  intent.getStringExtra(MqttConfig.PUBLISH);
                ArrayList<String> subscribes = intent.getStringArrayListExtra(MqttConfig.SUBSCRIBES);
                // Replaces the whole config, so topics added earlier by MQTT_SUBSCRIBE_MESSAGE are
                // dropped unless the new list contains them.
                mqttConfig = new MqttConfig(brokerUrl, clientId, username, password, subscribe, publish, subscribes);
                Log.d(TAG, "连接信息:"
                        + "brokerUrl:" + brokerUrl
                        + ", clientId:" + clientId
                        + ", username:" + username
                        + ", subTopic:" + subscribe
                        + ", pubTopic:" + publish);
                connect();
                break;
            case MQTT_EMPTY_TASK:
                Log.d(TAG, "MQTT_EMPTY_TASK");
                break;
            default:
                Log.w(TAG, "Unknown action:" + intent.getAction());
        }
        return START_STICKY;
    }


    /**
     * Three early exits prevent a duplicate client: a connect already in flight, no reachable
     * network, or a client that is already connected.
     */
    private void connect() {

        if (connectionStatus.get() ==  ConnectionStatus.CONNECTING) {
            Log.d(TAG, "Already connecting, skipping connect");
            return;
        }

        if (!isNetworkReachable()) {
            Log.d(TAG, "Network not reachable, skipping connect");
            return;
        }

        if (isConnected()) {
            Log.d(TAG, "Already connected, skipping connect");
            return;
        }
        // A client left from an earlier attempt (failed, or still reconnecting after a lost
        // connection) is closed before it is replaced.
        disconnect(false);
        // Set after disconnect(false), which itself sets MANUAL_DISCONNECTED, and before posting,
        // so a second connect arriving in the meantime returns at the first check.
        connectionStatus.set(ConnectionStatus.CONNECTING);
        // A fresh client is built for each attempt from the config current at this call.
        mqttClient = new MqttAndroidClient(this, mqttConfig.getServerUri(), mqttConfig.getClientId(), Ack.AUTO_ACK, null, false, 300000);

        handler.post(()-> {

            // The network is checked again on the handler thread because it may have dropped since
            // the post; the status returns to NONE so a later request can retry.
            if (!isNetworkReachable()) {
                Log.d(TAG, "Network not reachable, skipping connect");
                connectionStatus.set(ConnectionStatus.NONE);
                return;
            }

            Log.d(TAG, "ready connect mqtt");
            mqttClient.setCallback(new MqttCallbackExtended() {
                @Override
                public void connectComplete(boolean reconnect, String serverUri) {
                    Log.d(TAG, reconnect ? "Reconnected to: " + serverUri : "Connected to: " + serverUri);
                    // 取出订阅的主题
                    List<String> topics = mqttConfig.getSubTopics();

                    /*
                    对订阅的主题重新订阅
                     */
                    ArrayList<Subscriber> subscribers = new ArrayList<>();
                    // For a list [a, b] and a subTopic of c, this subscribes a, b and c, each at
                    // QoS 1; a topic present in both places is subscribed twice.
                    for (String topic : topics) {
                        subscribers.add(new Subscriber(topic, 1));
                    }
                    // 必要的主题
                    subscribers.add(new Subscriber(mqttConfig.getSubTopic(), 1));
                    subscribe(subscribers);
                }

                @Override
                public void connectionLost(Throwable cause) {
                    // Causes without an EOF message are left to the automatic reconnect, and the
                    // status stays CONNECTED meanwhile.
                    if (cause != null) {
                        Log.d(TAG, "Connection lost, reason:" + cause.getMessage());
                        String msg = cause.getMessage();
                        // 遇到 EOF 时断开连接
                        if (msg != null && msg.contains("java.io.EOFException")) {
                            // This marks the status MANUAL_DISCONNECTED, which is the state the
                            // delayed check in connectionLostHandler looks for before emitting
                            // "disconnected".
                            disconnect(true);
                            // 延迟通知断开
                            connectionLostHandler();
                        }
                    }
                }

                @Override
                public void messageArrived(String topic, MqttMessage message) {
                    // Decoded with the default charset, which is UTF-8 on Android and so matches
                    // the encoding used by publish.
                    String payload =  new String(message.getPayload());
                    Log.d(TAG, "Message arrived: " + payload);
                    EventManager.emitEvent(topic, payload);

                }

                @Override
                public void deliveryComplete(IMqttDeliveryToken token) {
                    Log.d(TAG, "Message delivery complete");
                }
            });

            try {
                MqttConnectOptions options = new MqttConnectOptions();
                options.setMaxInflight(50);
                // With automatic reconnect on, the client recovers by itself, and connectComplete
                // then runs with reconnect true and resubscribes.
                options.setAutomaticReconnect(true);
                // Clean session off asks the broker to keep this clientId's subscriptions and
                // queued QoS 1 messages across disconnects.
                options.setCleanSession(false);
                options.setKeepAliveInterval(KEEP_ALIVE_INTERVAL_SECONDS);
                options.setConnectionTimeout(CONNECTION_TIMEOUT_DEFAULT_SECONDS);
                options.setUserName(mqttConfig.getUsername());
                // A missing password in the connect intent throws here, and the catch below turns
                // that into status NONE.
                options.setPassword(mqttConfig.getPassword().toCharArray());

                mqttClient.connect(options, null, new IMqttActionListener() {
                    @Override
                    public void onSuccess(IMqttToken asyncActionToken) {
                        Log.d(TAG, "Connection success");
                        // For "connected" the data 0 means success; "disconnected" carries 1 for a
                        // failure or a lost connection and 0 when the service is destroyed.
                        EventManager.emitEvent("connected", 0);
                        connectionStatus.set(ConnectionStatus.CONNECTED);
                    }

                    @Override
                    public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                        Log.e(TAG, "MQTT连接失败:" + exception.getMessage());
                        // No longer connecting, so a later connect request is tried again.
                        connectionStatus.set(ConnectionStatus.NONE);
                        EventManager.emitEvent("disconnected", 1);
                    }
                });
            } catch (Exception e) {
                Log.e(TAG, "Error connecting", e);
                connectionStatus.set(ConnectionStatus.NONE);
            }
        });
    }

    /**
     * Debounces disconnect notifications: the first call posts a check 5000 ms later, and later
     * calls return until that check runs. The event is emitted only if the status is still
     * MANUAL_DISCONNECTED or NONE by then, so a reconnect within the window suppresses it. The
     * method is synchronized so the pending flag is tested and set together.
     */
    private synchronized void connectionLostHandler() {
        if (this.isConnectionLostPending) {
            return;
        }
        this.isConnectionLostPending = true;

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (connectionStatus.get() == ConnectionStatus.MANUAL_DISCONNECTED || connectionStatus.get() == ConnectionStatus.NONE) {
                    EventManager.emitEvent("disconnected", 1);
                }
                isConnectionLostPending = false;
            }
        }, CONNECTION_LOST_DEBOUNCE_TIME);
    }


    /**
     * Does nothing when not connected, so topics requested before a connect are subscribed only if
     * they are in the config that connectComplete reads. Each subscription is asynchronous:
     * success emits a "subscribe" event carrying the topic, and failure is only logged.
     */
    private void subscribe(ArrayList<Subscriber> sub) {
        try {
            if (isConnected()) {
                for (Subscriber item : sub) {
                    mqttClient.subscribe(item.getTopic(),  item.getQos(), null, new IMqttActionListener() {
                        @Override
                        public void onSuccess(IMqttToken asyncActionToken) {
                            Log.d(TAG, "Succeed to subscribe: " +  item.getTopic());
                            EventManager.emitEvent("subscribe", item.getTopic());
                        }

                        @Override
                        public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                            Log.e(TAG, "Failed to subscribe: " +  item.getTopic());
                        }
                    });
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Subscribe failed: " + e.getMessage(), e);
        }

    }


    /**
     * Sends UTF-8 bytes at QoS 1 without the retained flag; the returned token is not awaited, and
     * completion is only logged in deliveryComplete.
     */
    public void publish(String pubTopic, String msg) {
        if (isConnected()) {
            Log.d(TAG, "pubTopic: " + pubTopic);
            Log.d(TAG, "msg: " + msg);


            // 发送到Mqtt主题
            MqttMessage message = new MqttMessage(msg.getBytes(StandardCharsets.UTF_8));
            message.setQos(1);
            message.setRetained(false);
            try {
                mqttClient.publish(pubTopic, message);
            } catch (Exception e) {
                Log.e(TAG, "Publish failed", e);
            }
        } else {
            Log.w(TAG, "Cannot publish, not connected");
        }

    }

    private boolean isConnected() {
        return mqttClient != null && mqttClient.isConnected();
    }


    /**
     * Returns false when no Wi-Fi info is available or when the current SSID contains the fixed
     * marker string, whatever other networks exist; otherwise it uses the active network's
     * connected state.
     */
    protected boolean isNetworkReachable() {
        WifiInfo info = wifiManager.getConnectionInfo();
        boolean connected = false;
        if (info != null) {
            if (!info.getSSID().contains("Gu_AIToy")) {
                ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
                NetworkInfo activeNetworkInfo = cm.getActiveNetworkInfo();
                connected =  activeNetworkInfo != null && activeNetworkInfo.isConnected();
            }
            Log.d(TAG, "Network reachable:" + connected + ", WifiSSID:" + info.getSSID());
        }
        return connected;
    }

    /**
     * Always sets MANUAL_DISCONNECTED first. If a client exists, it unsubscribes the main and
     * extra topics while the client is still connected, then releases the client and sets
     * mqttClient to null so isConnected reports false.
     */
    private void disconnect(boolean forcedDisconnect) {
        try {
            connectionStatus.set(ConnectionStatus.MANUAL_DISCONNECTED);
            Log.d(TAG, "disconnect:"+ connectionStatus.get());

            if (mqttClient != null) {
                // 取消对主题的订阅
                if (mqttClient.isConnected()) {
                    mqttClient.unsubscribe(mqttConfig.getSubTopic());
                    for (String sub : mqttConfig.getSubTopics()) {
                        mqttClient.unsubscribe(sub);
                    }
                }

                // 断开连接
                mqttClient.unregisterResources();
                mqttClient.close();
                mqttClient.disconnect(0L);
                mqttClient = null;
            }
        } catch (Exception e) {
            Log.e(TAG, "Error disconnecting", e);
        }
    }



    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "destroy service");
        EventManager.emitEvent("disconnected", 0);
        unregisterReceiver(networkReceiver);
        handlerThread.quitSafely();
        disconnect(false);
    }
}
