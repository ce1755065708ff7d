/*
 * Supplies the shared MQTT setup used by the activity: fixed broker, topic and QoS constants,
 * factories for blocking and asynchronous Paho clients, and connect/disconnect wrappers. Every
 * client uses the same broker and clean-session options. The asynchronous wrappers log the outcome
 * to standard output, then forward the same token and exception to the caller's listener. A client
 * must come from a factory and be connected before it can subscribe, and it is disconnected
 * through the same helper.
 */
package com.dalnetia.devoxx;

import java.net.UnknownHostException;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

public class MqttHelper {

    public static final String BROKER = System.getProperty("mqtt.broker", "tcp://192.168.0.1:1883");
    public static final String TOPIC = "pi4j/devoxx/example";
    public static final int QOS = 0;

    /**
     * Each call makes a new, unconnected client with a freshly generated client ID and in-memory
     * persistence, so unfinished QoS state is lost when the process ends.
     */
    public static MqttAsyncClient createAsync() throws MqttException, UnknownHostException {
        return new MqttAsyncClient(BROKER, MqttClient.generateClientId(), new MemoryPersistence());
    }

    public static MqttClient create() throws MqttException, UnknownHostException {
        return new MqttClient(BROKER, MqttClient.generateClientId(), new MemoryPersistence());
    }

    /**
     * A clean session makes the broker drop earlier subscriptions for this client ID, so a caller
     * has to subscribe again after every successful connect.
     */
    public static MqttConnectOptions getConnectOptions() {
        MqttConnectOptions connOpts = new MqttConnectOptions();
        connOpts.setCleanSession(true);
        return connOpts;
    }

    public static void connect(MqttClient client) throws MqttException {
        client.connect(getConnectOptions());
        System.out.println("[MQTT] +++ (CONNECTED) " + client.getClientId() + "@" + BROKER);
    }

    /**
     * The connect is non-blocking: the outcome arrives on a Paho callback thread. The wrapper logs
     * first, then calls the caller's listener. The listener is called without a null check, so it
     * must not be null.
     */
    public static void connect(final MqttAsyncClient client, final IMqttActionListener listener) throws MqttException {
        client.connect(getConnectOptions(), null, new IMqttActionListener() {
            @Override
            public void onSuccess(IMqttToken asyncActionToken) {
                System.out.println("[MQTT] +++ (CONNECTED) " + client.getClientId() + "@" + BROKER);
                listener.onSuccess(asyncActionToken);
            }

            @Override
            public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                System.out.println("[MQTT] --- (CONNECTION FAILED) " + client.getClientId() + "@" + BROKER);
                exception.printStackTrace();
                listener.onFailure(asyncActionToken, exception);
            }
        });
    }

    public static void disconnect(final MqttAsyncClient client, final IMqttActionListener listener) throws MqttException {
        // A quiesce timeout of 0 means the client does not wait for in-progress work before
        // disconnecting. A null listener is allowed here, because both callbacks check for it.
        client.disconnect(0, null, new IMqttActionListener() {
            @Override
            public void onSuccess(IMqttToken asyncActionToken) {
                System.out.println("[MQTT] --- (DISCONNECTED) " + client.getClientId() + "@" + BROKER);
                if (listener != null) {
                    listener.onSuccess(asyncActionToken);
                }
            }

            @Override
            public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                System.out.println("[MQTT] --- (DISCONNECTION FAILED) " + client.getClientId() + "@" + BROKER);
                exception.printStackTrace();
                if (listener != null) {
                    listener.onFailure(asyncActionToken, exception);
                }
            }
        });
    }

    /**
     * Fire-and-forget form: the result is only logged.
     */
    public static void disconnect(final MqttAsyncClient client) throws MqttException {
        MqttHelper.disconnect(client, null);
    }
}
