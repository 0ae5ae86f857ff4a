/*
 * Sends text messages over JMS using a Connection supplied by the caller. Each instance creates
 * one non-transacted, auto-acknowledge session and a producer with no fixed destination.
 * sendMessage goes to the destination chosen at construction, and send goes to any topic or queue
 * given by name. The delivery mode is set once, and the default time to live is three days.
 * Request-reply is not supported.
 */
package com.hikvision.notify.producer;

import com.hikvision.notify.data.NotifyMessage;
import com.hikvision.notify.destination.MessageDestination;
import com.hikvision.notify.exception.NotifyException;

import javax.jms.Connection;
import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageProducer;
import javax.jms.Session;

/**
 *
 * 实现类： 实现 持久化发送消息
 */
public class SSLProducer implements NotifyProducer {

    /** destination.**/
    private Destination destination;

    /** session.**/
    private Session session;

    /** producer.**/
    private MessageProducer producer;

    /** messageDestination.**/
    private MessageDestination messageDestination;

    /**
     * 发送信息超时间
     */
    private static final long TIME_LIVE = 3 * 24 * 60 * 60 * 1000;


    /**
     * 构造函数
     *
     * @param connection connection.
     * @param messageDestination messageDestination
     * @param isPersistent isPersistent
     * @throws NotifyException 消息层异常
     */
    public SSLProducer(Connection connection, MessageDestination messageDestination, boolean isPersistent)
            throws NotifyException {
        // messageDestination must not be null; it is used without a check.
        this.messageDestination = messageDestination;
        try {
            session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
            if (messageDestination.isTopic()) {
                destination = session.createTopic(messageDestination.getTopic());
            } else {
                destination = session.createQueue(messageDestination.getTopic());
            }
            // No destination of its own, so that send() may also reach other destinations;
            // sendMessage names this producer's destination on each send.
            producer = session.createProducer(null);
            // The persistence choice applies to every message this producer sends.
            producer.setDeliveryMode(isPersistent ? DeliveryMode.PERSISTENT : DeliveryMode.NON_PERSISTENT);
            // 3*24*60*60*1000 = 259,200,000 ms, which is three days. This is the default used by
            // sendMessage and send.
            producer.setTimeToLive(TIME_LIVE);
        } catch (JMSException e) {
            // The stack trace is printed and the failure still reaches the caller as a
            // NotifyException.
            e.printStackTrace();
            throw new NotifyException(e);
        }

    }


    @Override
    public void sendMessage(NotifyMessage mqMessage) throws NotifyException {
        if (mqMessage == null) {
            throw new NotifyException("NotifyMessage is null");
        }
        try {
            // The message body is getData() as a JMS text message. The message must be non-null,
            // which the check above enforces.
            Message message = session.createTextMessage(mqMessage.getData());
            producer.send(destination, message);
        } catch (JMSException e) {
            e.printStackTrace();
            throw new NotifyException(e);
        }
    }

    /**
     * 发送单条消息
     * 实现方式 : sendMessage(对象,TTL)
     * 前提：接受方必须是能读取这个消息的类
     *
     * @param timeToLive 消息超时
     * @param message NotifyMessage
     * @throws NotifyException 消息层异常
     */
    public void sendMessageWithTimeLimit(NotifyMessage message, final Long timeToLive) throws NotifyException {
        // Example: with the default of 259,200,000 ms, a call with 5000 sends this one message
        // with a 5-second TTL, then puts 259,200,000 back. JMS sessions are single-threaded, so
        // one caller at a time is assumed.
        if (timeToLive != null && timeToLive > 0) {
            try {
                // Only a positive TTL is applied, to this message alone; the previous one is put
                // back for later sendMessage calls.
                long previous = producer.getTimeToLive();
                producer.setTimeToLive(timeToLive);
                try {
                    sendMessage(message);
                } finally {
                    producer.setTimeToLive(previous);
                }
            } catch (JMSException e) {
                // If the TTL cannot be set, the message is not sent with another one.
                e.printStackTrace();
                throw new NotifyException(e);
            }
        } else {
            sendMessage(message);
        }
    }


    @Override
    public void send(MessageDestination messageDestination, NotifyMessage mqMessage) throws NotifyException {
        // Both arguments are checked before any JMS object is created.
        if (messageDestination == null) {
            throw new NotifyException("MessageDestination is null");
        }
        if (mqMessage == null) {
            throw new NotifyException("notifyMessage is null");
        }
        try {
            Destination target = null;
            // The target is looked up by name on every call. It is not cached.
            if (messageDestination.isTopic()) {
                target = session.createTopic(messageDestination.getTopic());
            } else {
                target = session.createQueue(messageDestination.getTopic());
            }
            Message message = null;
            try {
                message = session.createTextMessage(mqMessage.getData());
            } catch (JMSException e) {
                throw new NotifyException(e);
            }
            producer.send(target, message);

        } catch (Exception e) {
            throw new NotifyException(e);
        }
    }


    /**
     * A plain JMS producer has no reply path here, so this always throws.
     */
    @Override
    public NotifyMessage sendAndReceiveMessage(NotifyMessage mqMessage, long timeout)
            throws NotifyException {
        throw new NotifyException("no support this method");
    }

    @Override
    public NotifyMessage sendAndReceiveMessage(MessageDestination messageDestination,
            NotifyMessage mqMessage, long timeout) throws NotifyException {
        throw new NotifyException("no support this method");
    }

    /**
     * Only this instance's producer and session are closed. The shared Connection stays open for
     * other producers.
     */
    @Override
    public void close() throws NotifyException {
        try {
            // Closes the producer and the session created for it.
            producer.close();
            session.close();
        } catch (JMSException e) {
            throw new NotifyException(e);
        }
    }

    @Override
    public MessageDestination getDestination() throws NotifyException {
        // Returns the destination passed to the constructor. send calls do not change it.
        return messageDestination;
    }

    @Override
    public void setTimeToLive(final Long timeToLive) {
        try {
            // A null timeToLive fails when unboxed to long. A JMSException is only printed, so the
            // caller is not told when setting the TTL fails.
            producer.setTimeToLive(timeToLive);
        } catch (JMSException e) {
            e.printStackTrace();
        }
    }


}
