package com.hikvision.notify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.hikvision.notify.connection.NotifyConnection;
import com.hikvision.notify.consumer.NotifyConsumer;
import com.hikvision.notify.data.TextNotifyMessage;
import com.hikvision.notify.destination.MessageDestination;
import com.hikvision.notify.exception.NotifyException;
import com.hikvision.notify.producer.NotifyProducer;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;

public class SSLMqConnectionTest extends EmbeddedBroker {

    private NotifyConnection connection;

    @Before
    public void connect() throws NotifyException {
        connection = connect("ssl://localhost:" + EmbeddedBroker.SSL, "ssl-client");
    }

    @Test
    public void aTopicMessageReachesItsListener() throws Exception {
        MessageDestination news = new MessageDestination("ssl.news", true);
        BlockingQueue<String> received = new ArrayBlockingQueue<>(1);
        connection.createConsumer(news).receive(message -> received.add(message.getData()));
        connection.createProducer(news, false).sendMessage(new TextNotifyMessage("secret"));
        assertEquals("secret", received.poll(5, TimeUnit.SECONDS));
    }

    @Test
    public void aQueueMessageAndOneSentElsewhereArrive() throws Exception {
        MessageDestination jobs = new MessageDestination("ssl.jobs", false);
        MessageDestination other = new MessageDestination("ssl.other", false);
        NotifyProducer producer = connection.createProducer(jobs, true);
        // A 1 ms time limit has run out by the end of the 100 ms sleep, so the queue consumer's
        // first message is job.
        producer.sendMessageWithTimeLimit(new TextNotifyMessage("brief"), 1L);
        producer.sendMessage(new TextNotifyMessage("job"));
        Thread.sleep(100);
        // Sent to another queue through send; the consumers are made only afterwards, which works
        // because queues keep their messages.
        producer.send(other, new TextNotifyMessage("elsewhere"));
        assertEquals("job", connection.createConsumer(jobs).receive(5000).getData());
        assertEquals("elsewhere", connection.createConsumer(other).receive(5000).getData());
    }

    @Test
    public void aDurableConsumerUnsubscribes() throws NotifyException {
        MessageDestination orders = new MessageDestination("ssl.orders", true);
        NotifyConsumer consumer = connection.createDurableConsumer(orders);
        // Unsubscribing removes the subscription, so the message sent next is not kept for the new
        // durable consumer made after it.
        consumer.unsubscribe("ssl.orders");
        connection.createProducer(orders, true).sendMessage(new TextNotifyMessage("after"));
        assertNull(connection.createDurableConsumer(orders).receive(1000));
    }
}
