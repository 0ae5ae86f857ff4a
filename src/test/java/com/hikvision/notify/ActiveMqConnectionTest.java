package com.hikvision.notify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.alibaba.fastjson.JSON;
import com.hikvision.notify.connection.ActiveMqConnection;
import com.hikvision.notify.connection.MqttMqConnection;
import com.hikvision.notify.connection.NotifyConnection;
import com.hikvision.notify.connection.NotifyConnectionFactory;
import com.hikvision.notify.connection.SSLMqConnection;
import com.hikvision.notify.consumer.NotifyConsumer;
import com.hikvision.notify.data.NotifyMessage;
import com.hikvision.notify.data.TextNotifyMessage;
import com.hikvision.notify.destination.MessageDestination;
import com.hikvision.notify.exception.NotifyException;
import com.hikvision.notify.producer.NotifyProducer;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.jms.BytesMessage;
import javax.jms.Connection;
import javax.jms.MapMessage;
import javax.jms.MessageProducer;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.junit.Test;

public class ActiveMqConnectionTest extends EmbeddedBroker {

    private static final String URL = "tcp://localhost:" + EmbeddedBroker.TCP;

    /**
     * Always passes a client id, because a JMS connection here refuses to start without one (see
     * stopHoldsMessagesBackUntilRestart).
     */
    private NotifyConnection connect(String clientId) throws NotifyException {
        return connect(URL, clientId);
    }

    @Test
    public void theUrlPicksTheImplementation() throws NotifyException {
        NotifyConnectionFactory tcp = new NotifyConnectionFactory(URL, null, null);
        NotifyConnectionFactory ssl = new NotifyConnectionFactory("ssl://localhost:1", null, null);
        // Two rounds show that repeated calls keep giving the same class and leave the broker URL
        // unchanged.
        for (int call = 0; call < 2; call++) {
            assertTrue(tcp.createNotifyConnection() instanceof ActiveMqConnection);
            assertEquals(URL, tcp.getBrokerURL());
            assertTrue(ssl.createNotifyConnection() instanceof SSLMqConnection);
            assertEquals("ssl://localhost:1", ssl.getBrokerURL());
        }
        for (NotifyConnectionFactory factory : new NotifyConnectionFactory[] {
                new NotifyConnectionFactory("mqtt://localhost:" + EmbeddedBroker.MQTT, null, null),
                new NotifyConnectionFactory() }) {
            NotifyConnection mqtt = factory.createNotifyConnection();
            assertTrue(mqtt instanceof MqttMqConnection);
            mqtt.close();
        }
    }

    @Test
    public void aTopicMessageReachesItsConsumer() throws NotifyException {
        NotifyConnection connection = connect("topic-client");
        MessageDestination news = new MessageDestination("news", true);
        // The consumer is made before sending because a non-durable topic subscriber only gets
        // messages published while it exists.
        NotifyConsumer consumer = connection.createConsumer(news);
        connection.createProducer(news, false).sendMessage(new TextNotifyMessage("hello"));
        assertEquals("hello", consumer.receive(5000).getData());
    }

    @Test
    public void aQueueMessageReachesItsConsumer() throws Exception {
        NotifyConnection connection = connect("queue-client");
        MessageDestination jobs = new MessageDestination("jobs", false);
        // This is sent before any consumer exists; the queue keeps the message until one arrives.
        connection.createProducer(jobs, true).sendMessage(new TextNotifyMessage("job-1"));
        NotifyConsumer consumer = connection.createConsumer(jobs);
        assertEquals("job-1", consumer.receive(5000).getData());
        // receiveNoWait returns null at once when nothing is waiting, rather than blocking.
        assertNull(consumer.receiveNoWait());
        connection.createProducer(jobs, true).sendMessage(new TextNotifyMessage("job-2"));
        // A message sent just now may still be on its way, so receiveNoWait is polled every 50 ms
        // for up to 5 s instead of being called once.
        long deadline = System.currentTimeMillis() + 5000;
        NotifyMessage next = consumer.receiveNoWait();
        while (next == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
            next = consumer.receiveNoWait();
        }
        assertEquals("job-2", next.getData());
    }

    @Test
    public void aListenerIsCalledWithTheText() throws Exception {
        NotifyConnection connection = connect("listener-client");
        MessageDestination alerts = new MessageDestination("alerts", true);
        // Capacity 1 holds the one expected text; the listener adds it on the JMS delivery thread,
        // and poll makes the test thread wait up to 5 s for it.
        BlockingQueue<String> received = new ArrayBlockingQueue<>(1);
        connection.createConsumer(alerts).receive(message -> received.add(message.getData()));
        connection.createProducer(alerts, false).sendMessage(new TextNotifyMessage("fire"));
        assertEquals("fire", received.poll(5, TimeUnit.SECONDS));
    }

    @Test
    public void bytesAndMapMessagesArriveAsText() throws Exception {
        NotifyConsumer consumer = connect("plain-jms-client").createConsumer(new MessageDestination("plain", false));
        // A plain ActiveMQ client sends raw JMS types that the library's producer does not make,
        // and is closed in finally even if sending fails.
        Connection jms = new ActiveMQConnectionFactory(URL).createConnection();
        try {
            Session session = jms.createSession(false, Session.AUTO_ACKNOWLEDGE);
            MessageProducer producer = session.createProducer(session.createQueue("plain"));
            BytesMessage bytes = session.createBytesMessage();
            // The bytes are UTF-8 and include non-ASCII letters, so the check below fails if any
            // other charset is used in decoding.
            bytes.writeBytes("grüße".getBytes("UTF-8"));
            producer.send(bytes);
            MapMessage map = session.createMapMessage();
            map.setString("name", "door");
            map.setInt("count", 2);
            producer.send(map);
        } finally {
            jms.close();
        }
        // Queue order holds: the bytes message comes first and reads back as its UTF-8 text.
        assertEquals("grüße", consumer.receive(5000).getData());
        Map<String, Object> expected = new HashMap<>();
        expected.put("name", "door");
        expected.put("count", 2);
        // The map message arrives as JSON text; fastjson parses it to a Map whose entries must
        // equal the expected ones, with count still the Integer 2.
        assertEquals(expected, JSON.parseObject(consumer.receive(5000).getData()));
    }

    @Test
    public void stopHoldsMessagesBackUntilRestart() throws Exception {
        // Made without setClientId, so that start fails with this exact message.
        NotifyConnection unnamed = new NotifyConnectionFactory(URL, null, null).createNotifyConnection();
        try {
            unnamed.start();
            fail("start without a client id");
        } catch (NotifyException expected) {
            assertEquals("the clientId is null", expected.getMessage());
        }
        NotifyConnection connection = connect("life-client");
        MessageDestination life = new MessageDestination("life", false);
        NotifyConsumer consumer = connection.createConsumer(life);
        NotifyProducer producer = connection.createProducer(life, false);
        producer.sendMessage(new TextNotifyMessage("started"));
        assertEquals("started", consumer.receive(5000).getData());
        // After stop the producer still sends, but the consumer gets nothing within 1 s; restart
        // then releases the held message.
        connection.stop();
        producer.sendMessage(new TextNotifyMessage("held"));
        assertNull(consumer.receive(1000));
        connection.restart();
        assertEquals("held", consumer.receive(5000).getData());
    }

    @Test
    public void aShortTimeToLiveLetsTheMessageExpire() throws Exception {
        NotifyConnection connection = connect("ttl-client");
        MessageDestination ttl = new MessageDestination("ttl", false);
        NotifyProducer producer = connection.createProducer(ttl, true);
        // The 200 ms limit applies to this one message only: the next plain send, made before
        // setTimeToLive, still survives the 1 s sleep.
        producer.sendMessageWithTimeLimit(new TextNotifyMessage("expired"), 200L);
        producer.sendMessage(new TextNotifyMessage("kept"));
        // At 60 s this outlasts the sleep, so this message is kept too.
        producer.setTimeToLive(60000L);
        producer.sendMessage(new TextNotifyMessage("kept too"));
        Thread.sleep(1000);
        // The consumer starts only after the sleep, when the first message has expired, so the
        // final receive finds the queue empty.
        NotifyConsumer consumer = connection.createConsumer(ttl);
        assertEquals("kept", consumer.receive(5000).getData());
        assertEquals("kept too", consumer.receive(5000).getData());
        assertNull(consumer.receive(500));
    }

    @Test
    public void closingAProducerEndsItsSession() throws NotifyException {
        NotifyConnection connection = connect("session-client");
        MessageDestination sessions = new MessageDestination("sessions", false);
        // The producer is closed right away, before it sends anything, so once the consumer is
        // made the broker should count one session for this client id.
        connection.createProducer(sessions, false).close();
        // a consumer is made in step with the broker, so it has seen the close by then
        connection.createConsumer(sessions);
        // SESSIONS is kept by the broker plugin in EmbeddedBroker: it adds one for each session
        // opened and subtracts one for each session removed.
        assertEquals(Integer.valueOf(1), EmbeddedBroker.SESSIONS.get("session-client"));
    }

    @Test
    public void aDurableSubscriptionKeepsWhatItMissedUntilUnsubscribed() throws NotifyException {
        MessageDestination orders = new MessageDestination("orders", true);
        // The first connection registers the durable subscription under client id client-1 and
        // then goes offline.
        NotifyConnection first = connect("client-1");
        first.createDurableConsumer(orders);
        first.close();
        // The sender uses its own client id because it stays open while client-1 reconnects, and
        // the broker allows only one live connection per client id.
        NotifyProducer producer = connect("orders-sender").createProducer(orders, true);
        producer.sendMessage(new TextNotifyMessage("order-1"));
        producer.sendMessage(new TextNotifyMessage("order-2"));
        // Reconnecting under the same client id resumes the subscription, so both messages sent
        // while it was offline arrive, in order.
        NotifyConnection second = connect("client-1");
        NotifyConsumer consumer = second.createDurableConsumer(orders);
        assertEquals("order-1", consumer.receive(5000).getData());
        assertEquals("order-2", consumer.receive(5000).getData());
        // Unsubscribing by the topic name drops the stored subscription; order-3 is sent before
        // the new durable consumer exists, so the fresh subscription never sees it.
        consumer.unsubscribe("orders");
        producer.sendMessage(new TextNotifyMessage("order-3"));
        assertNull(second.createDurableConsumer(orders).receive(1000));
    }

    @Test
    public void sendReachesTheGivenDestinationAndSendMessageItsOwn() throws NotifyException {
        NotifyConnection connection = connect("send-client");
        MessageDestination own = new MessageDestination("own", false);
        MessageDestination other = new MessageDestination("other", false);
        NotifyProducer producer = connection.createProducer(own, true);
        // send takes an explicit destination for this one message, while sendMessage keeps using
        // the destination given to createProducer. Both destinations are queues, so consumers made
        // afterwards still find the messages.
        producer.send(other, new TextNotifyMessage("elsewhere"));
        producer.sendMessage(new TextNotifyMessage("home"));
        assertEquals("elsewhere", connection.createConsumer(other).receive(5000).getData());
        assertEquals("home", connection.createConsumer(own).receive(5000).getData());
    }
}
