package com.ixbemex.yxgplugin.mqtt;

import io.moquette.BrokerConstants;
import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;

import java.util.Properties;

/** The MQTT cloud for the start example's "broker" verb: an in-process moquette on 127.0.0.1. */
public final class MqttBroker {
    private static Server server;

    /** "broker PORT" starts the broker on 127.0.0.1:PORT, "broker stop" stops it. */
    public static void play(String rest) throws Exception {
        if (server != null) {
            server.stopServer();
            server = null;
        }
        if (rest.equals("stop")) {
            return;
        }
        Properties props = new Properties();
        props.setProperty(BrokerConstants.HOST_PROPERTY_NAME, "127.0.0.1");
        props.setProperty(BrokerConstants.PORT_PROPERTY_NAME, rest);
        props.setProperty(BrokerConstants.WEB_SOCKET_PORT_PROPERTY_NAME, BrokerConstants.DISABLED_PORT_BIND);
        props.setProperty(BrokerConstants.ALLOW_ANONYMOUS_PROPERTY_NAME, "true");
        props.setProperty(BrokerConstants.PERSISTENCE_ENABLED_PROPERTY_NAME, "false");
        server = new Server();
        server.startServer(new MemoryConfig(props));
    }

    /** Client ids connected now. */
    public static java.util.List<String> clients() {
        java.util.List<String> ids = new java.util.ArrayList<>();
        server.listConnectedClients().forEach(client -> ids.add(client.getClientID()));
        return ids;
    }
}
