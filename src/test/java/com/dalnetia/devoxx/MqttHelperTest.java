/*
 * Checks MqttHelper's blocking and asynchronous wrappers against a live broker. An async
 * subscriber connects through a listener, subscribes from its success callback and must receive a
 * JSON payload sent by a blocking publisher. The tests then check disconnecting with and without a
 * listener, and that a refused connect reaches the listener's onFailure. Outcome turns a
 * listener's callbacks into a future that each test waits on for at most ten seconds.
 */
package com.dalnetia.devoxx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.Test;

public class MqttHelperTest {

    /** Records the outcome a wrapper hands on: null for success, else the exception. */
    static class Outcome implements IMqttActionListener {
        /**
         * Whichever callback fires first completes the future; later completions leave its value
         * unchanged. Null means success and a non-null value is the failure.
         */
        final CompletableFuture<Throwable> result = new CompletableFuture<>();

        @Override
        public void onSuccess(IMqttToken asyncActionToken) {
            result.complete(null);
        }

        @Override
        public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
            result.complete(exception);
        }

        Throwable await() throws Exception {
            // If neither callback runs within ten seconds, get throws TimeoutException, so the
            // test fails instead of hanging.
            return result.get(10, TimeUnit.SECONDS);
        }
    }

    @Test
    public void blockingPublisherReachesAsyncSubscriberThenBothDisconnect() throws Exception {
        // The message callback runs on the client's thread, and the queue hands the payload across
        // to the test thread.
        final BlockingQueue<String> received = new LinkedBlockingQueue<>();
        final Outcome subscribed = new Outcome();
        final MqttAsyncClient subscriber = MqttHelper.createAsync();
        MqttHelper.connect(subscriber, new Outcome() {
            @Override
            public void onSuccess(IMqttToken asyncActionToken) {
                try {
                    // Subscribing happens inside the connect success callback so that the client
                    // is already connected when subscribe is issued.
                    subscriber.subscribe(MqttHelper.TOPIC, MqttHelper.QOS, null, subscribed,
                            (topic, message) -> received.add(new String(message.getPayload(), StandardCharsets.UTF_8)));
                } catch (MqttException e) {
                    // Routing a synchronous subscribe exception into the same Outcome makes the
                    // await below return it and fail fast, rather than time out.
                    subscribed.onFailure(asyncActionToken, e);
                }
            }
        });
        // The test must wait for the subscription to be acknowledged, because a non-retained
        // message published earlier would never reach this subscriber.
        assertNull(subscribed.await());

        MqttClient publisher = MqttHelper.create();
        MqttHelper.connect(publisher);
        String json = "{\"floodTripped\":true,\"mailboxTripped\":false}";
        publisher.publish(MqttHelper.TOPIC, json.getBytes(StandardCharsets.UTF_8), MqttHelper.QOS, false);
        // poll returns null after ten seconds if nothing arrived, which makes assertEquals fail.
        assertEquals(json, received.poll(10, TimeUnit.SECONDS));
        publisher.disconnect();

        Outcome disconnected = new Outcome();
        MqttHelper.disconnect(subscriber, disconnected);
        assertNull(disconnected.await());
        assertFalse(subscriber.isConnected());
    }

    @Test
    public void disconnectWithoutListenerStillDisconnects() throws Exception {
        MqttAsyncClient client = MqttHelper.createAsync();
        Outcome connected = new Outcome();
        MqttHelper.connect(client, connected);
        assertNull(connected.await());

        MqttHelper.disconnect(client);
        // Without a listener there is no completion signal, so the test polls isConnected up to
        // 100 times at 50 ms, about five seconds.
        for (int i = 0; i < 100 && client.isConnected(); i++) {
            Thread.sleep(50);
        }
        assertFalse(client.isConnected());
    }

    @Test
    public void failedConnectIsHandedToTheListener() throws Exception {
        // Port 1 on loopback has no broker, so the connect is refused.
        MqttAsyncClient client = new MqttAsyncClient("tcp://127.0.0.1:1", MqttClient.generateClientId(), new MemoryPersistence());
        Outcome outcome = new Outcome();
        MqttHelper.connect(client, outcome);
        // A refused TCP connect must arrive at onFailure as an MqttException.
        assertTrue(outcome.await() instanceof MqttException);
    }
}
