// Replacement for the MQTT Android service library's MqttAndroidClient (info.mqtt.android.service):
// every call is handed to Paho's MqttAsyncClient, so the traffic to the broker is real. As on
// Android, callbacks and action results are delivered on the main thread of the given context.
package info.mqtt.android.service;

import android.content.Context;
import android.os.Handler;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttClientPersistence;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

public class MqttAndroidClient {

    private final Handler main;
    private final MqttAsyncClient client;
    /** Why the Paho client could not be made (bad server URI or client id); reported by connect. */
    private final Exception error;
    /** Cleared by unregisterResources: nothing more is delivered to the caller after that. */
    private volatile boolean registered = true;
    private volatile boolean closed;

    /** The last two arguments are not used by this replacement. */
    public MqttAndroidClient(Context context, String serverURI, String clientId, Ack ackType,
                             MqttClientPersistence persistence, boolean unusedFlag, int unusedMillis) {
        main = new Handler(context.getMainLooper());
        MqttAsyncClient made = null;
        Exception failure = null;
        try {
            made = new MqttAsyncClient(serverURI, clientId, persistence != null ? persistence : new MemoryPersistence());
        } catch (MqttException | RuntimeException e) {
            failure = e;
        }
        client = made;
        error = failure;
    }

    private void deliver(Runnable task) {
        main.post(() -> {
            if (registered) {
                task.run();
            }
        });
    }

    private IMqttActionListener onMain(IMqttActionListener listener) {
        if (listener == null) {
            return null;
        }
        return new IMqttActionListener() {
            @Override
            public void onSuccess(IMqttToken token) {
                deliver(() -> listener.onSuccess(token));
            }

            @Override
            public void onFailure(IMqttToken token, Throwable exception) {
                deliver(() -> listener.onFailure(token, exception));
            }
        };
    }

    public void setCallback(MqttCallback callback) {
        if (client == null) {
            return;
        }
        client.setCallback(new MqttCallbackExtended() {
            @Override
            public void connectComplete(boolean reconnect, String serverURI) {
                if (callback instanceof MqttCallbackExtended) {
                    deliver(() -> ((MqttCallbackExtended) callback).connectComplete(reconnect, serverURI));
                }
            }

            @Override
            public void connectionLost(Throwable cause) {
                deliver(() -> callback.connectionLost(cause));
            }

            @Override
            public void messageArrived(String topic, MqttMessage message) {
                deliver(() -> {
                    try {
                        callback.messageArrived(topic, message);
                    } catch (Exception e) {
                        callback.connectionLost(e);
                    }
                });
            }

            @Override
            public void deliveryComplete(IMqttDeliveryToken token) {
                deliver(() -> callback.deliveryComplete(token));
            }
        });
    }

    public IMqttToken connect(MqttConnectOptions options, Object userContext, IMqttActionListener callback) throws MqttException {
        if (client == null) {
            onMain(callback).onFailure(null, error);
            return null;
        }
        return client.connect(options, userContext, onMain(callback));
    }

    public boolean isConnected() {
        return client != null && !closed && client.isConnected();
    }

    public IMqttToken subscribe(String topic, int qos, Object userContext, IMqttActionListener callback) throws MqttException {
        return client.subscribe(topic, qos, userContext, onMain(callback));
    }

    public IMqttDeliveryToken publish(String topic, MqttMessage message) throws MqttException {
        return client.publish(topic, message);
    }

    public IMqttToken unsubscribe(String topic) throws MqttException {
        return client.unsubscribe(topic);
    }

    public void unregisterResources() {
        registered = false;
    }

    /** Frees the client; while it is still connected that happens once disconnect has finished. */
    public void close() throws MqttException {
        closed = true;
        if (client != null && !client.isConnected()) {
            client.close(true);
        }
    }

    public IMqttToken disconnect(long quiesceTimeout) throws MqttException {
        if (client == null || !client.isConnected()) {
            return null;
        }
        return client.disconnect(quiesceTimeout, null, new IMqttActionListener() {
            @Override
            public void onSuccess(IMqttToken token) {
                closeIfAsked();
            }

            @Override
            public void onFailure(IMqttToken token, Throwable exception) {
                closeIfAsked();
            }
        });
    }

    private void closeIfAsked() {
        if (closed) {
            // Paho does not allow closing from its own callback thread.
            new Thread(() -> {
                try {
                    client.close(true);
                } catch (MqttException ignored) {
                    // already closed
                }
            }).start();
        }
    }
}
