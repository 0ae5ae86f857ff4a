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
 * 实现类:AciveMqProducer持久化发送
 *        发送消息，通过 多个私有变量的组合实现
 */
public class ActiveMqProducer implements NotifyProducer {

    /** messageDestination.**/
    private MessageDestination messageDestination;

    /** destination.**/
    private Destination destination;

    /**  session.**/
    private Session session;

    /** producer.**/
    private MessageProducer producer;

    /**
     * 发送信息超时间
     */
    private static final long TIME_LIVE = 3 * 24 * 60 * 60 * 1000;


    /**
     * 构造函数
     *
     * @param connection ActiveMQConnection
     * @param messageDestination session.
     * @param isPersistent producer
     * @throws NotifyException 消息服务层异常
     */
    public ActiveMqProducer(Connection connection, MessageDestination messageDestination,
            boolean isPersistent) throws NotifyException {
        this.messageDestination = messageDestination;
        try {
            if (messageDestination == null) {
                throw new NotifyException("has no detination");
            }
            // Non-transacted with AUTO_ACKNOWLEDGE, so each send takes effect on its own, with no
            // commit.
            session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
            // The same getTopic() name is used for both a topic and a queue; only isTopic()
            // decides which one is created.
            if (messageDestination.isTopic()) {
                destination = session.createTopic(messageDestination.getTopic());
            } else {
                destination = session.createQueue(messageDestination.getTopic());
            }
            // No destination of its own, so that send() may also reach other destinations;
            // sendMessage names this producer's destination on each send.
            producer = session.createProducer(null);
            producer.setDeliveryMode(isPersistent ? DeliveryMode.PERSISTENT : DeliveryMode.NON_PERSISTENT);
            // TIME_LIVE is 3 days: 3*24*60*60*1000 = 259,200,000 ms. This is computed in int and
            // stays below Integer.MAX_VALUE.
            producer.setTimeToLive(TIME_LIVE);
        } catch (JMSException e) {
            throw new NotifyException(e);
        }

    }

    /**
     * producer发送消息
     *
     * @param mqMessage NotifyMessage
     * @throws NotifyException 消息服务层异常
     */
    public void sendMessage(NotifyMessage mqMessage) throws NotifyException {
        if (mqMessage == null) {
            throw new NotifyException("NotifyMessage is null");
        }
        Message message = null;
        try {
            message = session.createTextMessage(mqMessage.getData());
            producer.send(destination, message);
        } catch (JMSException e) {
            throw new NotifyException(e);
        }
    }

    /**
     * producer发送消息
     * 实现方式 : sendMessage(对象,TTL)
     * 前提：接收方必须是能读取这个消息定义的类
     *
     * @param message NotifyMessage
     * @param timeToLive 消息超时时间
     * @throws NotifyException 消息服务层异常
     */
    public void sendMessageWithTimeLimit(NotifyMessage message, final Long timeToLive) throws NotifyException {
        // Only a positive TTL is applied; null or <= 0 keeps the current one. The TTL is set on
        // the shared producer for this message only; the previous one is put back after it.
        if (timeToLive != null && timeToLive > 0) {
            try {
                long previous = producer.getTimeToLive();
                producer.setTimeToLive(timeToLive);
                try {
                    sendMessage(message);
                } finally {
                    producer.setTimeToLive(previous);
                }
            } catch (JMSException e) {
                // If the TTL cannot be set, the message is not sent with another one.
                throw new NotifyException(e);
            }
        } else {
            sendMessage(message);
        }
    }

    /**
     * producer发送消息
     *
     * @param messageDestination MessageDestination
     * @param mqMessage NotifyMessage
     * @throws NotifyException 消息服务层异常
     */
    public void send(MessageDestination messageDestination, NotifyMessage mqMessage) throws NotifyException {
        if (messageDestination == null) {
            throw new NotifyException("MessageDestination is null");
        }
        if (mqMessage == null) {
            throw new NotifyException("notifyMessage is null");
        }
        try {
            Destination target = null;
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
            // Catches every exception, including the inner NotifyException, which is wrapped a
            // second time.
            throw new NotifyException(e);
        }
    }

    /**
     * @param mqMessage NotifyMessage
     * @param timeout long
     * @return NotifyMessage
     * @throws NotifyException 消息服务层异常
     */
    public NotifyMessage sendAndReceiveMessage(NotifyMessage mqMessage, long timeout) throws NotifyException {
        throw new NotifyException("no support this method");
    }

    @Override
    public NotifyMessage sendAndReceiveMessage(MessageDestination messageDestination,
            NotifyMessage mqMessage, long timeout) throws NotifyException {
        throw new NotifyException("no support this method");
    }

    /**
     * 关闭topic
     *
     * @throws NotifyException 消息服务层异常
     */
    public void close() throws NotifyException {
        try {
            // The session created in the constructor is closed with the producer.
            producer.close();
            session.close();
        } catch (JMSException e) {
            throw new NotifyException(e);
        }
    }

    /**
     * get topic name
     *
     * @return MessageDestination
     * @throws NotifyException NotifyException 消息服务层异常
     */
    public MessageDestination getDestination() throws NotifyException {
        return messageDestination;
    }


    @Override
    public void setTimeToLive(final Long timeToLive) {
        try {
            // There is no null or range check here. A null Long fails on unboxing, and 0 means
            // messages never expire.
            producer.setTimeToLive(timeToLive);
        } catch (JMSException e) {
            e.printStackTrace();
        }
    }


}
