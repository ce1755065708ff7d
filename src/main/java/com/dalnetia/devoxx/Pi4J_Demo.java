/*
 * Shows four alert views that mirror sensor states received over MQTT. onCreate builds the async
 * client, onStart hides every alert and connects, and on a successful connect the client
 * subscribes to the shared topic. Each incoming message is parsed from UTF-8 JSON into
 * SensorStates, and each alert is shown or hidden from its flag. Paho delivers callbacks on its
 * own threads, so every view change and Toast is posted back to the UI thread with runOnUiThread.
 * onStop disconnects, so the connect-and-subscribe cycle repeats on every start.
 */
package com.dalnetia.devoxx;

import android.app.Activity;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.View;
import android.widget.Toast;

import com.google.gson.Gson;

import java.net.UnknownHostException;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;

public class Pi4J_Demo extends Activity
{
    /**
     * Created once in onCreate and reused by every onStart and onStop pair, so the same client ID
     * reconnects each time.
     */
    protected MqttAsyncClient mqtt;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Fix for "android.os.NetworkOnMainThreadException"
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        try {
            // A failure here is only logged or shown as a Toast, and the field is left unset.
            mqtt = MqttHelper.createAsync();
        } catch (MqttException e) {
            e.printStackTrace();
        } catch (UnknownHostException e) {
            e.printStackTrace();
            Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        System.out.println(">>> STARTED <<<");

        // get all the alerts
        final View drivewayAlert = findViewById(R.id.drivewayAlert);
        final View floodAlert = findViewById(R.id.floodAlert);
        final View hvacAlert = findViewById(R.id.hvacAlert);
        final View mailboxAlert = findViewById(R.id.mailboxAlert);

        // set all alerts to hidden
        drivewayAlert.setVisibility(View.INVISIBLE);
        floodAlert.setVisibility(View.INVISIBLE);
        hvacAlert.setVisibility(View.INVISIBLE);
        mailboxAlert.setVisibility(View.INVISIBLE);

        try {
            // The connect returns at once; subscribing waits for onSuccess, because subscribing
            // before the connection exists would fail.
            MqttHelper.connect(mqtt, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken iMqttToken) {
                    try {
                        // This runs after every reconnect, because the clean-session options drop
                        // the earlier subscription. Any error is shown on the UI thread, since
                        // this code runs on a Paho thread.
                        mqtt.subscribe(MqttHelper.TOPIC, 2);
                    } catch (final MqttException e) {
                        e.printStackTrace();
                        // run this on the UI thread since it's a Toast
                        Pi4J_Demo.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }

                @Override
                public void onFailure(IMqttToken iMqttToken, Throwable throwable) {
                    // Nothing to do here.
                }
            });
            // The callback is set right after the connect request starts, so the connect completes
            // while it is set.
            mqtt.setCallback(new MqttCallback() {
                @Override
                public void connectionLost(Throwable cause) {
                    System.out.println("[MQTT] --- (CONNECTION LOST) " + cause.getMessage());
                }

                @Override
                public void messageArrived(String topic, MqttMessage message) throws Exception {
                    System.out.println("[MQTT] <<< (RECEIVED) " + message);
                    try {
                        // Gson leaves fields missing from the JSON at false. For example,
                        // {"floodTripped":true} shows only the flood alert and hides the other
                        // three. Malformed JSON throws, and the catch below shows the message as a
                        // Toast. An empty payload or JSON null parses to null and changes nothing.
                        final SensorStates sensorStates = new Gson()
                                .fromJson(new String(message.getPayload(), "UTF-8"), SensorStates.class);
                        if (sensorStates == null) {
                            return;
                        }
                        // run this on the UI thread since it's UI updates
                        Pi4J_Demo.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Each flag sets its alert both ways, so a cleared sensor hides an
                                // alert that an earlier message showed.
                                drivewayAlert.setVisibility(sensorStates.drivewayTripped ? View.VISIBLE : View.INVISIBLE);
                                floodAlert.setVisibility(sensorStates.floodTripped ? View.VISIBLE : View.INVISIBLE);
                                hvacAlert.setVisibility(sensorStates.hvacTripped ? View.VISIBLE : View.INVISIBLE);
                                mailboxAlert.setVisibility(sensorStates.mailboxTripped ? View.VISIBLE : View.INVISIBLE);
                            }
                        });
                    } catch(final Exception ex) {
                        ex.printStackTrace();
                        // run this on the UI thread since it's a Toast
                        Pi4J_Demo.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getApplicationContext(), ex.getMessage(), Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }

                @Override
                public void deliveryComplete(IMqttDeliveryToken token) {
                    // Nothing to do here.
                }
            });
        } catch (MqttException me) {
            me.printStackTrace();
            Toast.makeText(this, me.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        try {
            // Runs on every stop; the outcome is only logged, because no listener is passed.
            MqttHelper.disconnect(mqtt);
        } catch (MqttException e) {
            e.printStackTrace();
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }
}
