/*
 * Drives the Pi4J_Demo activity through its Robolectric lifecycle while a real publisher,
 * connected via MqttHelper, sends JSON to MqttHelper.TOPIC. Message effects show up only after
 * Robolectric's main looper is idled. publishUntil therefore republishes, sleeps and idles until
 * an expected view change is seen. awaitLog redirects System.out to wait for connection-state
 * text. The tests cover alerts hidden on start, every alert set from its own flag in each message,
 * parser errors shown as toasts, resubscribing after stop and start, and a broker that cannot be
 * reached.
 */
package com.dalnetia.devoxx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Pi4J_DemoTest {

    /**
     * The order matches the parameter order of assertAlerts: driveway, flood, hvac, mailbox.
     */
    private static final int[] ALERTS = {R.id.drivewayAlert, R.id.floodAlert, R.id.hvacAlert, R.id.mailboxAlert};

    private ActivityController<Pi4J_Demo> controller;
    private MqttClient publisher;

    @Before
    public void setUp() throws Exception {
        // Each test gets a freshly connected publisher, which tearDown disconnects.
        publisher = MqttHelper.create();
        MqttHelper.connect(publisher);
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // buildActivity only creates the controller; each test drives the lifecycle itself with
        // setup, create, start or stop.
        controller = Robolectric.buildActivity(Pi4J_Demo.class, launch);
    }

    @After
    public void tearDown() throws Exception {
        controller.stop();
        publisher.disconnect();
    }

    private void assertAlerts(int driveway, int flood, int hvac, int mailbox) {
        int[] expected = {driveway, flood, hvac, mailbox};
        for (int i = 0; i < ALERTS.length; i++) {
            // The message names the failing index; for example "alert 1" means the flood alert.
            assertEquals("alert " + i, expected[i], controller.get().findViewById(ALERTS[i]).getVisibility());
        }
    }

    private BooleanSupplier shown(int alert) {
        // The visibility is read on every call, so each polling round sees the view's current
        // state.
        return () -> controller.get().findViewById(alert).getVisibility() == View.VISIBLE;
    }

    /** Publishes the payload until the main looper has run what it brought about. */
    private void publishUntil(String payload, BooleanSupplier arrived) throws Exception {
        // Publishing again each round covers messages sent before the subscription was in place,
        // since non-retained ones are dropped. There are at most 100 rounds of 50 ms, and the
        // payload becomes the failure message.
        for (int i = 0; i < 100 && !arrived.getAsBoolean(); i++) {
            publisher.publish(MqttHelper.TOPIC, payload.getBytes(StandardCharsets.UTF_8), MqttHelper.QOS, false);
            Thread.sleep(50);
            // Runs the tasks queued on the main looper since the last round, so the activity's
            // reaction becomes visible.
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(payload, arrived.getAsBoolean());
    }

    /** Runs the step with System.out captured, until the text is logged. */
    private void awaitLog(String text, Runnable step) throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setOut(new PrintStream(log, true));
        try {
            step.run();
            for (int i = 0; i < 100 && !log.toString().contains(text); i++) {
                Thread.sleep(50);
            }
        } finally {
            // Restoring in finally keeps System.out from staying redirected for later tests when
            // the step throws.
            System.setOut(out);
        }
        assertTrue(log.toString(), log.toString().contains(text));
    }

    @Test
    public void startHidesAllAlertsAndSubscribes() throws Exception {
        // Checks that the MAIN/LAUNCHER intent resolves to this activity.
        assertEquals(Pi4J_Demo.class.getName(), controller.get().getPackageManager()
                .resolveActivity(controller.getIntent(), 0).activityInfo.name);
        controller.setup();
        assertAlerts(View.INVISIBLE, View.INVISIBLE, View.INVISIBLE, View.INVISIBLE);
        // Showing the driveway alert proves the subscription made during setup is live.
        publishUntil("{\"drivewayTripped\":true}", shown(R.id.drivewayAlert));
    }

    @Test
    public void eachMessageSetsEveryAlertFromItsFlag() throws Exception {
        controller.setup();
        publishUntil("{\"floodTripped\":true,\"hvacTripped\":true}", shown(R.id.floodAlert));
        // Flags missing from the payload count as not tripped, so driveway and mailbox stay
        // hidden.
        assertAlerts(View.INVISIBLE, View.VISIBLE, View.VISIBLE, View.INVISIBLE);
        publishUntil("{\"mailboxTripped\":true}", shown(R.id.mailboxAlert));
        // The second message hides flood and hvac from the first, so each message replaces every
        // alert state rather than adding to it.
        assertAlerts(View.INVISIBLE, View.INVISIBLE, View.INVISIBLE, View.VISIBLE);
    }

    @Test
    public void badPayloadShowsParserMessageAndKeepsAlerts() throws Exception {
        controller.setup();
        publishUntil("{\"floodTripped\":true}", shown(R.id.floodAlert));
        publishUntil("not json", () -> ShadowToast.getTextOfLatestToast() != null);
        // The toast carries the JSON parser's error text, and the alert state from the previous
        // message is left unchanged.
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Expected BEGIN_OBJECT"));
        assertAlerts(View.INVISIBLE, View.VISIBLE, View.INVISIBLE, View.INVISIBLE);
        // An empty payload and JSON null parse to no states; the next message must still be shown.
        publisher.publish(MqttHelper.TOPIC, new byte[0], MqttHelper.QOS, false);
        publisher.publish(MqttHelper.TOPIC, "null".getBytes(StandardCharsets.UTF_8), MqttHelper.QOS, false);
        // Seeing hvac afterwards shows the client kept handling messages after the two payloads
        // that produce no states.
        publishUntil("{\"hvacTripped\":true}", shown(R.id.hvacAlert));
    }

    @Test
    public void stopDisconnectsAndStartSubscribesAgain() throws Exception {
        controller.setup();
        publishUntil("{\"hvacTripped\":true}", shown(R.id.hvacAlert));
        // Stopping must log "(DISCONNECTED)" before the activity is started again.
        awaitLog("(DISCONNECTED)", controller::stop);
        controller.start();
        // Starting again hides every alert, including hvac, which was shown before the stop.
        assertAlerts(View.INVISIBLE, View.INVISIBLE, View.INVISIBLE, View.INVISIBLE);
        publishUntil("{\"hvacTripped\":true}", shown(R.id.hvacAlert));
    }

    @Test
    public void unreachableBrokerKeepsAlertsHiddenAndStopShowsError() throws Exception {
        controller.create();
        // Port 1 on loopback has no broker, so the connect fails.
        controller.get().mqtt = new MqttAsyncClient("tcp://127.0.0.1:1", MqttClient.generateClientId(), new MemoryPersistence());
        awaitLog("(CONNECTION FAILED)", controller::start);
        assertAlerts(View.INVISIBLE, View.INVISIBLE, View.INVISIBLE, View.INVISIBLE);
        controller.stop();
        // Stopping after a failed connect still shows a toast containing "disconnected".
        assertTrue(ShadowToast.getTextOfLatestToast().contains("disconnected"));
    }
}
