package com.hikvision.notify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.hikvision.notify.connection.MqttMqConnection;
import com.hikvision.notify.connection.NotifyConnection;
import com.hikvision.notify.connection.NotifyConnectionFactory;
import com.hikvision.notify.data.MarkNotifyMessage;
import com.hikvision.notify.data.TextNotifyMessage;
import com.hikvision.notify.destination.MessageDestination;
import com.hikvision.notify.exception.NotifyException;
import com.hikvision.notify.listener.MqttMessageListener;
import com.hikvision.notify.producer.NotifyProducer;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.Test;

public class MqttMqConnectionTest extends EmbeddedBroker {

    private static final String URL = "mqtt://localhost:" + EmbeddedBroker.MQTT;

    /**
     * No client id is given: unlike the JMS connections, MQTT ones start without one.
     */
    private NotifyConnection connect() throws NotifyException {
        return connect(URL, null);
    }

    /**
     * Leaves the id unset; the tests show that the producer fills one in when sending.
     */
    private static MarkNotifyMessage mark(String from, String data) {
        MarkNotifyMessage message = new MarkNotifyMessage();
        message.setType("event");
        message.setFrom(from);
        message.setTo("anyone");
        message.setData(data);
        return message;
    }

    /**
     * Subscribes to the topic and collects arrivals in a queue of 10, so the test thread can poll
     * with a timeout.
     */
    private static BlockingQueue<MarkNotifyMessage> listen(NotifyConnection connection, String topic)
            throws NotifyException {
        BlockingQueue<MarkNotifyMessage> received = new ArrayBlockingQueue<>(10);
        connection.createConsumer(new MessageDestination(topic, true))
                .receive(message -> received.add((MarkNotifyMessage) message));
        return received;
    }

    @Test
    public void aMarkMessageReachesItsListenerWithItsFields() throws Exception {
        BlockingQueue<MarkNotifyMessage> news = listen(connect(), "mqtt.news");
        // This second listener, on another topic, later shows that send reaches the destination it
        // is given rather than the producer's own.
        BlockingQueue<MarkNotifyMessage> other = listen(connect(), "mqtt.other");
        NotifyProducer producer = connect().createProducer(new MessageDestination("mqtt.news", true), false);
        producer.sendMessage(mark("sender", "héllo"));
        MarkNotifyMessage got = news.poll(5, TimeUnit.SECONDS);
        assertEquals("event", got.getType());
        assertEquals("sender", got.getFrom());
        assertEquals("anyone", got.getTo());
        assertEquals("héllo", got.getData());
        // mark() sets no id, so these 36 characters were assigned when the message was sent.
        assertEquals(36, got.getId().length());
        producer.send(new MessageDestination("mqtt.other", true), mark("sender", "elsewhere"));
        assertEquals("elsewhere", other.poll(5, TimeUnit.SECONDS).getData());
    }

    @Test
    public void aRequestGetsItsReply() throws Exception {
        NotifyProducer replier = connect().createProducer(new MessageDestination("mqtt.replies", true), false);
        // The responder answers on the topic named by the request's from field and copies the
        // request's id, the id that the requester waits on.
        connect().createConsumer(new MessageDestination("mqtt.requests", true)).receive(message -> {
            MarkNotifyMessage request = (MarkNotifyMessage) message;
            MarkNotifyMessage reply = mark("server", "re:" + request.getData());
            reply.setId(request.getId());
            replier.send(new MessageDestination(request.getFrom(), true), reply);
        });
        NotifyConnection client = connect();
        NotifyProducer requester = client.createProducer(new MessageDestination("mqtt.requests", true), false);
        // Blocks for up to 5 s until the reply arrives and returns it.
        assertEquals("re:ping", requester.sendAndReceiveMessage(mark("client", "ping"), 5000).getData());
        MessageDestination requests = new MessageDestination("mqtt.requests", true);
        NotifyProducer other = client.createProducer(new MessageDestination("mqtt.nobody", true), false);
        // No one listens on mqtt.nobody, so after 300 ms the call returns null instead of
        // throwing.
        assertNull(other.sendAndReceiveMessage(mark("client", "unheard"), 300));
        // The overload that takes a destination sends this one request to mqtt.requests instead of
        // the producer's own topic, so the responder answers it.
        assertEquals("re:pong", other.sendAndReceiveMessage(requests, mark("client", "pong"), 5000).getData());
    }

    @Test
    public void theProducerTakesOnlyMarkMessagesAndTopics() throws NotifyException {
        NotifyConnection connection = connect();
        try {
            // Only MarkNotifyMessage can be framed; a TextNotifyMessage is refused when it is
            // sent.
            connection.createProducer(new MessageDestination("mqtt.rules", true), false)
                    .sendMessage(new TextNotifyMessage("plain"));
            fail("a TextNotifyMessage was sent over MQTT");
        } catch (NotifyException expected) {
            assertTrue(expected.getMessage().startsWith("no support message format"));
        }
        try {
            // A queue destination is refused as soon as the producer is made, because the MQTT
            // producer takes topics only.
            connection.createProducer(new MessageDestination("mqtt.queue", false), false);
            fail("an MQTT producer took a queue");
        } catch (NotifyException expected) {
            assertEquals("messageDestination is null or isTopic is false", expected.getMessage());
        }
    }

    @Test
    public void withNoUrlTheLocalAgentsPortIsUsed() throws Exception {
        // With no URL, the connection reads the local agent's port file; the broker's MQTT port
        // goes in its second comma-separated field. Afterwards the file's previous content is
        // restored, or the file is deleted if it did not exist.
        Path portFile = Paths.get("/var/.hik.opsMgr.notifyagent.tmp");
        byte[] before = Files.exists(portFile) ? Files.readAllBytes(portFile) : null;
        Files.write(portFile, ("4242," + EmbeddedBroker.MQTT).getBytes(StandardCharsets.UTF_8));
        try {
            BlockingQueue<MarkNotifyMessage> proxy = listen(connect(null, null),
                    "topic.notify.local.proxy");
            // createProducer with no destination sends to topic.notify.local.proxy, where the
            // listener above is waiting.
            connect(null, null).createProducer().sendMessage(mark("local", "to the agent"));
            assertEquals("to the agent", proxy.poll(5, TimeUnit.SECONDS).getData());
        } finally {
            if (before == null) {
                Files.delete(portFile);
            } else {
                Files.write(portFile, before);
            }
        }
    }

    @Test
    public void aSubscriptionComesBackAfterTheBrokerRestarts() throws Exception {
        BlockingQueue<MarkNotifyMessage> received = listen(connect(), "mqtt.comeback");
        NotifyProducer producer = connect().createProducer(new MessageDestination("mqtt.comeback", true), false);
        // Stops the broker and starts a new one on the same ports; the listener's connection has
        // to resubscribe by itself to get the message.
        EmbeddedBroker.restart();
        // Sends are retried for up to 45 s, with one 1 s poll per round, because reconnecting
        // takes an unknown time and a send can fail until the producer's connection is back.
        long deadline = System.currentTimeMillis() + 45000;
        MarkNotifyMessage got = null;
        while (got == null && System.currentTimeMillis() < deadline) {
            try {
                producer.sendMessage(mark("sender", "back"));
            } catch (NotifyException notYet) {
                // the producer's own connection is not back yet
            }
            got = received.poll(1, TimeUnit.SECONDS);
        }
        assertNotNull("no message after the broker restarted", got);
        assertEquals("back", got.getData());
    }

    @Test
    public void theDaemonWaitsWhileTheClientStaysDisconnected() throws Exception {
        // Counts how often the connection's daemon asks for its client.
        AtomicInteger fetches = new AtomicInteger();
        // This client is never connected.
        MqttClient disconnected = new MqttClient("tcp://localhost:" + EmbeddedBroker.MQTT, "idle", new MemoryPersistence());
        MqttMqConnection connection = new MqttMqConnection(new NotifyConnectionFactory(URL, null, null), false) {
            @Override
            public MqttClient getMqttClient() {
                fetches.incrementAndGet();
                return disconnected;
            }
        };
        connection.start();
        Thread.sleep(500);
        connection.close();
        disconnected.close();
        // Fewer than 5 fetches in 500 ms means the daemon waits between checks rather than looping
        // at full speed.
        assertTrue(fetches.get() + " fetches in 500 ms", fetches.get() < 5);
    }

    @Test
    public void theReplyListenerDropsABadFrameAndKeepsAGoodOne() throws Exception {
        MqttMessageListener listener = new MqttMessageListener();
        // The prefix declares a 9-byte head but only 2 bytes follow, so the frame is dropped and
        // nothing is stored.
        listener.messageArrived("t", new MqttMessage(new byte[] {0, 9, '{', '}'}));
        assertTrue(listener.getTempMarkNotifyMessageMap().isEmpty());
        byte[] head = "{\"id\":\"m-1\",\"type\":\"reply\"}".getBytes(StandardCharsets.UTF_8);
        // The valid frame: byte 0 stays 0 and byte 1 holds the head length, 27 for this head. That
        // makes 2 + 27 + 4 = 33 bytes, with the four data bytes last.
        byte[] frame = new byte[2 + head.length + 4];
        frame[1] = (byte) head.length;
        System.arraycopy(head, 0, frame, 2, head.length);
        System.arraycopy("data".getBytes(StandardCharsets.UTF_8), 0, frame, 2 + head.length, 4);
        listener.messageArrived("t", new MqttMessage(frame));
        // The listener keys parsed messages by the head's id, taking type from the head and data
        // from the bytes after it.
        assertEquals("data", listener.getTempMarkNotifyMessageMap().get("m-1").getData());
        assertEquals("reply", listener.getTempMarkNotifyMessageMap().get("m-1").getType());
    }
}
