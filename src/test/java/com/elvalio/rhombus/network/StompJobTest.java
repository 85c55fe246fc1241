/*
 * Robolectric tests of the bridge's STOMP calls against the local CloudServer's broker at a wss
 * URL. Each test gets a new server and host and is logged in as ann before it starts. tearDown
 * disconnects the STOMP client before closing the server. Calls answer through named callbacks
 * recorded as text lines, and broker messages arrive as "event StompMessage" lines whose map keys
 * normalise puts in a fixed order before they are compared.
 */
package com.elvalio.rhombus.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.elvalio.rhombus.BridgeModule;

import host.CloudServer;
import host.ReactHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StompJobTest {
    private CloudServer server;
    private ReactHost host;
    private BridgeModule bridge;

    @Before
    public void setUp() throws Exception {
        server = new CloudServer("ann", "secret");
        host = new ReactHost(Robolectric.buildActivity(Activity.class).setup().get());
        bridge = host.module("RSBridge");
        // Logging in here stores the session, so every test starts signed in.
        host.login(server, "ann", "secret");
    }

    @After
    public void tearDown() throws Exception {
        bridge.stompDisconnect();
        server.close();
    }

    @Test
    public void subscriptionsGetOnlyTheirMessagesUntilUnsubscribed() throws Exception {
        bridge.stompConnect(server.wssUrl("/stomp"), host.callback("connect"));
        // A successful connect answers with null and true.
        assertEquals("callback connect(null, true)", host.await("callback connect", 20000));
        bridge.stompSubscribe("/topic/a", "sub-a", host.callback("subscribeA"));
        bridge.stompSubscribe("/topic/b", "sub-b", host.callback("subscribeB"));
        // A subscribe answers with the subscription id it was given.
        assertEquals("callback subscribeA(null, sub-a)", host.await("callback subscribeA", 5000));
        host.await("callback subscribeB", 5000);
        // Pauses so the server has both subscriptions before anything is published.
        Thread.sleep(300);

        server.publish("/topic/a", "{\"n\":1}");
        server.publish("/topic/b", "{\"n\":2}");
        // Awaited by the body text, because the key order in the event line is not fixed.
        String a = host.await("{\"n\":1}", 5000);
        // Each message carries the topic it was published to and the id of the one subscription on
        // that topic.
        assertEquals("event StompMessage {topic=/topic/a, body={\"n\":1}, id=sub-a}", normalise(a));
        assertEquals("event StompMessage {topic=/topic/b, body={\"n\":2}, id=sub-b}", normalise(host.await("{\"n\":2}", 5000)));

        bridge.stompUnsubscribe("sub-a");
        // Unsubscribing an id that was never subscribed takes no callback and must leave the other
        // subscription alone.
        bridge.stompUnsubscribe("unknown");
        Thread.sleep(300);
        server.publish("/topic/a", "{\"n\":3}");
        server.publish("/topic/b", "{\"n\":4}");
        host.await("{\"n\":4}", 5000);
        // lines() keeps every recorded line, and n=4 was published after n=3, so by the time n=4
        // has come, n=3 would be there if it had been delivered.
        assertFalse(host.lines().toString().contains("{\"n\":3}"));

        bridge.stompConnect(server.wssUrl("/stomp"), host.callback("again"));
        // A second connect while already connected still answers true.
        assertEquals("callback again(null, true)", host.await("callback again", 5000));

        // A subscription the broker ends later has had its one result.
        server.stompError("refused");
        Thread.sleep(500);
        // The broker's later error does not call the subscribe callback a second time.
        assertEquals(1, host.lines().stream().filter(line -> line.startsWith("callback subscribeB")).count());
    }

    @Test
    public void callsBeforeConnectAndFailedOrStoppedConnectsEnd() throws Exception {
        // Unsubscribing before any connect takes no callback and must not throw.
        bridge.stompUnsubscribe("early");
        bridge.stompSubscribe("/topic/a", "early", host.callback("early"));
        // Subscribing before a connect answers with one error string and no value.
        assertEquals("callback early(stompSubscribe abort: stompClient is null)", host.await("callback early", 5000));

        bridge.stompConnect(server.wssUrl("/stomp"), host.callback("stopped"));
        bridge.stompDisconnect();
        // A disconnect straight after connect still sends the StompDisconnect event; the callback
        // of the stopped connect is not checked.
        host.await("event StompDisconnect", 5000);

        bridge.stompConnect("wss://127.0.0.1:1/stomp", host.callback("unreachable"));
        // A connect to port 1, where nothing listens, answers with false as its value.
        assertTrue(host.await("callback unreachable", 20000).endsWith(", false)"));
    }

    @Test
    public void disconnectSendsEventAndLaterSubscribeFails() throws Exception {
        bridge.stompConnect(server.wssUrl("/stomp"), host.callback("connect"));
        host.await("callback connect", 20000);
        Thread.sleep(300);
        bridge.stompDisconnect();
        host.await("event StompDisconnect", 5000);
        bridge.stompSubscribe("/topic/a", "late", host.callback("late"));
        // After a disconnect the client is gone, so a subscribe answers the same way as before any
        // connect.
        assertEquals("callback late(stompSubscribe abort: stompClient is null)", host.await("callback late", 5000));
    }

    /** The event map's keys in a fixed order. */
    private static String normalise(String line) {
        // The body runs from after "body=" to the first '}' after it, so it can hold only one
        // level of braces; topic and id end at the next ',' or '}'. For "{id=sub-a, body={"n":1},
        // topic=/topic/a}" this gives topic /topic/a, body {"n":1} and id sub-a.
        String body = line.substring(line.indexOf("body=") + 5, line.indexOf('}', line.indexOf("body=")) + 1);
        String topic = line.substring(line.indexOf("topic=") + 6).split("[,}]")[0];
        String id = line.substring(line.indexOf("id=") + 3).split("[,}]")[0];
        return "event StompMessage {topic=" + topic + ", body=" + body + ", id=" + id + "}";
    }
}
