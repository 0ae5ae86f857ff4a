/*
 * Consumes one JMS topic or queue over a Connection supplied by the caller and turns each message
 * into a TextNotifyMessage, with the same steps as ActiveMqConsumer; nothing in this class
 * configures SSL, so transport security depends on how that connection was built. The constructor
 * opens an auto-acknowledging session and a plain or durable consumer. Push mode installs a JMS
 * listener that converts messages and calls the listener field, while the blocking, timed and
 * non-blocking pull calls share a private converter that returns null when no message arrived.
 * Durable topic subscriptions are named client ID plus topic, and unsubscribe removes them by that
 * name.
 */
package com.hikvision.notify.consumer;

import com.alibaba.fastjson.JSON;
import com.hikvision.notify.data.NotifyMessage;
import com.hikvision.notify.data.TextNotifyMessage;
import com.hikvision.notify.destination.MessageDestination;
import com.hikvision.notify.exception.NotifyException;
import com.hikvision.notify.listener.NotifyMessageListener;
import com.hikvision.notify.util.TraceIdUtils;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.jms.BytesMessage;
import javax.jms.Connection;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.ObjectMessage;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.jms.Topic;

import org.apache.activemq.command.ActiveMQBytesMessage;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Each instance owns the session it creates, so close must be called to release the consumer and
 * the session.
 */
public class SSLConsumer implements NotifyConsumer {

    private static final Logger log = LoggerFactory.getLogger(SSLConsumer.class);

    /**
     * Created once in the constructor; both receive modes read from it, and close and unsubscribe
     * close it.
     */
    private MessageConsumer consumer;

    private Destination destination;

    /**
     * Non-transacted with AUTO_ACKNOWLEDGE, so a message counts as consumed once the listener
     * returns normally or a receive call hands it back.
     */
    private Session session;

    /**
     * Read by the JMS callback for each message, so replacing it takes effect without
     * re-registering.
     */
    private NotifyMessageListener listener;

    /**
     * Trace id plus a dot until a durable topic consumer replaces it with the client ID, the only
     * case in which unsubscribe reads it.
     */
    private String subscriptionPrefix = TraceIdUtils.getTraceId() + ".";

    /**
     * Only decides whether unsubscribe removes a subscription; for queues it is stored but changes
     * nothing.
     */
    private boolean isDurable = false;

    private String topicName = null;

    /**
     *
     * @param connection ActiveMQConnection
     * @param messageDestination MessageDestination
     * @param isDurable isDurable
     * @throws Exception Exception
     */
    public SSLConsumer(Connection connection, MessageDestination messageDestination, boolean isDurable) throws Exception {
        try {
            this.isDurable = isDurable;
            this.session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
            // A missing destination or empty topic throws a plain Exception that the JMSException
            // catch does not wrap.
            if (messageDestination == null || messageDestination.getTopic() == null || messageDestination.getTopic().length() < 1) {
                throw new Exception("has no detination topic");
            }
            this.topicName = messageDestination.getTopic();
            if (messageDestination.isTopic()) {// the message is send by topic
                this.destination = session.createTopic(this.topicName);
                if (isDurable) {
                    this.subscriptionPrefix = connection.getClientID();
                    // Subscription name is client ID then topic, e.g. "c1" and "alarm" give
                    // "c1alarm"; unsubscribe rebuilds it from subscriptionPrefix plus its
                    // argument, so that argument must be this topic.
                    this.consumer = session.createDurableSubscriber((Topic) this.destination, connection.getClientID() + this.topicName);
                } else {
                    this.consumer = session.createConsumer(this.destination);
                }
            } else {// the message is send by queue
                // A queue consumer is never durable, whatever isDurable says.
                this.destination = session.createQueue(messageDestination.getTopic());
                this.consumer = session.createConsumer(this.destination);
            }
        } catch (JMSException e) {
            throw new NotifyException(e);
        }
    }

    @Override
    public void receive(final NotifyMessageListener messageListener) throws NotifyException {
        this.listener = messageListener;
        try {
            // Per JMS, installing a listener gives the session over to asynchronous delivery, so
            // the synchronous receive methods are not for use on this consumer afterwards.
            consumer.setMessageListener(new MessageListener() {
                @Override
                public void onMessage(Message message) {
                    messageResolve(listener, message);
                }
            });
        } catch (JMSException e) {
            throw new NotifyException(e);
        }
    }

    /**
     * Listener-mode converter; since JMS onMessage cannot throw checked exceptions, body read
     * failures are rethrown as RuntimeException.
     */
    private void messageResolve(NotifyMessageListener messageListener, Message message) {
        TextNotifyMessage generalMessage = new TextNotifyMessage();
        // 消息转化
        if (message instanceof TextMessage) {
            try {
                generalMessage = new TextNotifyMessage(((TextMessage) message).getText());
            } catch (JMSException e) {
                throw new RuntimeException(e);
            }
        } else if (message instanceof BytesMessage) {
            try {
                // Raw body bytes are read through the ActiveMQ message class and decoded as UTF-8;
                // if decoding fails, the empty TextNotifyMessage created above is delivered.
                generalMessage = new TextNotifyMessage(new String(((ActiveMQBytesMessage) message).getContent().data, "utf-8"));
            } catch (UnsupportedEncodingException e) {
            }
        } else if (message instanceof MapMessage) {
            try {
                // A map body such as id=7, name="x" becomes {"id":7,"name":"x"}, in HashMap key
                // order.
                generalMessage = new TextNotifyMessage(JSON.toJSONString(extractMapFromMessage((MapMessage) message)));
            } catch (JMSException e) {
                throw new RuntimeException(e);
            }
        } else if (message instanceof ObjectMessage) {
            try {
                generalMessage = new TextNotifyMessage(JSON.toJSONString(extractSerializableFromMessage((ObjectMessage) message)));
            } catch (JMSException e) {
                throw new RuntimeException(e);
            }
        } else {
            // Messages of any other type are serialized as the JMS message object itself.
            generalMessage = new TextNotifyMessage(JSON.toJSONString(message));
        }
        try {
            // Uses the listener field, not the messageListener parameter, so whatever
            // setMessageListener last stored is called.
            listener.onMessage(generalMessage);
        } catch (NotifyException e) {
            log.debug("- get message error[{}]", e.getMessage());
            // Thrown back to the JMS provider, which redelivers the message rather than drop it.
            throw new RuntimeException(e);
        }
    }

    @Override
    public NotifyMessage receive(long timeout) throws NotifyException {
        try {
            // Per JMS, zero waits without limit; an expired timeout or a closed consumer yields
            // null, which receive(Message) returns unchanged.
            Message message = consumer.receive(timeout);
            return receive(message);
        } catch (JMSException e) {
            throw new NotifyException(e);
        }
    }

    @Override
    public NotifyMessage receive() throws NotifyException {
        try {
            Message message = consumer.receive();
            return receive(message);
        } catch (JMSException e) {
            throw new NotifyException(e);
        }
    }

    @Override
    public NotifyMessage receiveNoWait() throws NotifyException {
        try {
            // Null straight away when nothing is queued.
            Message message = consumer.receiveNoWait();
            return receive(message);
        } catch (JMSException e) {
            throw new NotifyException(e);
        }
    }

    /**
     * Same conversions as messageResolve, but read failures reach the caller as NotifyException,
     * and a null message returns null before any conversion.
     */
    private NotifyMessage receive(Message message) throws NotifyException {
        // No message within the timeout, or none waiting for receiveNoWait.
        if (message == null) {
            return null;
        }
        TextNotifyMessage generalMessage = new TextNotifyMessage();
        // 消息转化
        if (message instanceof TextMessage) {
            try {
                generalMessage = new TextNotifyMessage(((TextMessage) message).getText());
            } catch (JMSException e) {
                throw new NotifyException(e);
            }
        } else if (message instanceof BytesMessage) {
            try {
                generalMessage = new TextNotifyMessage(new String(((ActiveMQBytesMessage) message).getContent().data, "utf-8"));
            } catch (UnsupportedEncodingException e) {
                log.error("receive message error [{}]", e.getMessage());
            }
        } else if (message instanceof MapMessage) {
            try {
                generalMessage = new TextNotifyMessage(JSON.toJSONString(extractMapFromMessage((MapMessage) message)));
            } catch (JMSException e) {
                throw new NotifyException(e);
            }
        } else if (message instanceof ObjectMessage) {
            try {
                generalMessage = new TextNotifyMessage(JSON.toJSONString(extractSerializableFromMessage((ObjectMessage) message)));
            } catch (JMSException e) {
                throw new NotifyException(e);
            }
        } else {
            generalMessage = new TextNotifyMessage(JSON.toJSONString(message));
        }
        return generalMessage;
    }

    @Override
    public NotifyMessageListener getMessageListener() throws NotifyException {
        return this.listener;
    }

    @Override
    public void setMessageListener(NotifyMessageListener listener) throws NotifyException {
        this.listener = listener;
    }

    @Override
    public void close() throws NotifyException {
        try {
            consumer.close();
            session.close();
        } catch (JMSException e) {
            throw new NotifyException(e);
        }
    }

    @Override
    public void unsubscribe(String topicName) throws NotifyException {
        try {
            // JMS refuses to remove a durable subscription while a consumer on it is open, hence
            // the close before unsubscribe; a non-durable consumer is only closed.
            consumer.close();
            if (isDurable) {
                // unsubscribe and remove subscriber
                session.unsubscribe(subscriptionPrefix + topicName);
            } else {
                log.error("- the consumer is not durable");
            }
        } catch (JMSException e) {
            throw new NotifyException(e);
        }
    }

    /**
     * Copies each named entry with getObject, keeping boxed value types; an empty MapMessage
     * yields an empty map and the JSON {}.
     */
    protected Map<String, Object> extractMapFromMessage(MapMessage message) throws JMSException {
        Map<String, Object> map = new HashMap<String, Object>();
        Enumeration<String> en = message.getMapNames();
        while (en.hasMoreElements()) {
            String key = en.nextElement();
            map.put(key, message.getObject(key));
        }
        return map;
    }

    /**
     * Returns the deserialized body; a null body serializes to the JSON text null.
     */
    protected Serializable extractSerializableFromMessage(ObjectMessage message) throws JMSException {
        return message.getObject();
    }
}
