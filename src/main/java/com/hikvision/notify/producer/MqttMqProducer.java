/*
 * Publishes MarkNotifyMessage objects over MQTT through the client held by a MqttMqConnection.
 * Each message is framed as a length prefix, a JSON head (type, id, from, to) and UTF-8 data. For
 * request-reply, it subscribes a fresh MqttMessageListener to a temporary topic, writes that topic
 * into the message's from field, publishes, and polls the listener's map for an entry with the
 * same id. The mqttClient and topicName fields are shared across calls. send and the
 * destination-taking sendAndReceiveMessage overwrite topicName, so later sendMessage calls publish
 * to the last topic used.
 */
package com.hikvision.notify.producer;

import com.alibaba.fastjson.JSON;
import com.hikvision.notify.connection.MqttMqConnection;
import com.hikvision.notify.data.HeadMessage;
import com.hikvision.notify.data.MarkNotifyMessage;
import com.hikvision.notify.data.NotifyMessage;
import com.hikvision.notify.destination.MessageDestination;
import com.hikvision.notify.exception.NotifyException;
import com.hikvision.notify.listener.MqttMessageListener;
import com.hikvision.notify.util.AgentIdUtils;
import com.hikvision.notify.util.BytesUtils;
import com.hikvision.notify.util.TraceIdUtils;

import java.io.UnsupportedEncodingException;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.MqttPersistenceException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * producer发送基于MQTT协议
 *
 */
public class MqttMqProducer implements NotifyProducer {

    /** LOG.**/
    private static final Logger LOG = LoggerFactory.getLogger(MqttMqProducer.class);

    /** mqttClient.**/
    private MqttClient mqttClient = null;

    /** topicName.**/
    private String topicName;

    /** mqttMqConnection.**/
    private MqttMqConnection mqttMqConnection;

    /**
     * 构造方法
     *
     * @param mqttMqConnection 链接
     * @param messageDestination 链接的目的
     * @throws NotifyException 父类异常
     */
    public MqttMqProducer(MqttMqConnection mqttMqConnection, MessageDestination messageDestination)
            throws NotifyException {
        // 判断是主题还是队列
        if (messageDestination != null) {
            // Only topic destinations are accepted; a queue destination or a null one fails
            // construction.
            if (messageDestination.isTopic()) {
                topicName = messageDestination.getTopic();
            } else {
                throw new NotifyException("messageDestination is null or isTopic is false");
            }
        } else {
            throw new NotifyException("messageDestination is null or isTopic is false");
        }
        // The connection is kept, not its client. Every send fetches the current client again.
        this.mqttMqConnection = mqttMqConnection;
    }

    @Override
    public void sendMessage(NotifyMessage message) throws NotifyException {
        MarkNotifyMessage markNotifyMessage = null;
        // Only MarkNotifyMessage carries the id, from and to that the frame head needs. Any other
        // NotifyMessage is rejected before the connection is touched.
        if (message instanceof MarkNotifyMessage) {
            markNotifyMessage = (MarkNotifyMessage) message;
        } else {
            throw new NotifyException("no support message format please use MarkMqMessage ");
        }
        // The fetched client is stored in mqttClient, which doSend publishes with and close
        // closes.
        mqttClient = mqttMqConnection.getMqttClient();
        if (mqttClient != null && mqttClient.isConnected()) {
            doSend(markNotifyMessage);
        } else {
            throw new NotifyException("can not connect MQTT");
        }
    }

    /**
     * MQTT messages are published here with no per-message expiry, so a TTL send is refused.
     */
    @Override
    public void sendMessageWithTimeLimit(NotifyMessage message, final Long timeToLive) throws NotifyException {
        throw new NotifyException("no support this method");
    }

    /**
     * bytes拷贝操作工具类
     *
     * @param joinedArray 合并后数组
     * @param headMessageBytes 头信息
     * @param headLengthBytes 消息长度
     * @param dataBytes 传入数据
     */
    public void bytesUtils(byte[] joinedArray, byte[] headMessageBytes, byte[] headLengthBytes, byte[] dataBytes) {
        // Layout, with a prefix of P bytes, a 20-byte head and 5 data bytes: prefix at 0..P-1,
        // head at P..P+19, data at P+20..P+24. joinedArray must be exactly P+25 long.
        System.arraycopy(headLengthBytes, 0, joinedArray, 0, headLengthBytes.length);
        System.arraycopy(headMessageBytes, 0, joinedArray, headLengthBytes.length,
                headMessageBytes.length);
        System.arraycopy(dataBytes, 0, joinedArray, headMessageBytes.length
                + headLengthBytes.length, dataBytes.length);
    }

    @Override
    public void send(MessageDestination messageDestination, NotifyMessage message) throws NotifyException {
        if (messageDestination == null || !messageDestination.isTopic() || topicName == null) {
            throw new NotifyException("messageDestination is null or isTopic is false");
        }
        if (message == null) {
            throw new NotifyException("the NotifyMessage is null");
        }

        // 得到链接
        mqttClient = mqttMqConnection.getMqttClient();

        // 发送消息
        if (mqttClient != null && mqttClient.isConnected()) {
            // The argument's topic replaces topicName only once the client is known to be
            // connected. It stays in place for later sendMessage and getDestination calls.
            topicName = messageDestination.getTopic();
        } else {
            throw new NotifyException("can not connect MQTT");
        }
        MarkNotifyMessage markNotifyMessage = null;
        if (message instanceof MarkNotifyMessage) {
            markNotifyMessage = (MarkNotifyMessage) message;
        } else {
            throw new NotifyException("no support message format please use MarkMqMessage ");
        }
        doSend(markNotifyMessage);
    }

    @Override
    public NotifyMessage sendAndReceiveMessage(NotifyMessage message, final long timeout) throws NotifyException {
        // 判断传来的数据是什么类型
        MarkNotifyMessage markNotifyMessage = null;
        if (message instanceof MarkNotifyMessage) {
            markNotifyMessage = (MarkNotifyMessage) message;
        } else {
            throw new NotifyException("no support message format please use MarkMqMessage");
        }
        // Here only a null client is refused. A disconnected one fails in subscribe, and the
        // MqttException comes back as a NotifyException.
        mqttClient = mqttMqConnection.getMqttClient();
        if (mqttClient == null) {
            throw new NotifyException("can not connect MQTT");
        }

        // 设置id
        if (markNotifyMessage.getId() == null || markNotifyMessage.getId().length() < 1) {
            // The id is fixed before sending because receive matches the reply by this id. The id
            // that doSend would assign is not known here.
            markNotifyMessage.setId(TraceIdUtils.getTraceId());
        }

        // 订阅的主题
        String tempTopicString = AgentIdUtils.getAgentId() + "." + TraceIdUtils.getTraceId() + ".temp."
                + markNotifyMessage.getFrom();
        // The caller's message is changed: from becomes "<agentId>.<traceId>.temp.<old from>", the
        // topic the responder is expected to reply on. The old from value survives only as that
        // suffix.
        markNotifyMessage.setFrom(tempTopicString);
        MqttMessageListener messageListener = new MqttMessageListener();
        try {
            // QoS 0 subscription. The new listener per call means only replies on this temporary
            // topic reach its map.
            mqttClient.subscribe(tempTopicString, 0, messageListener);
        } catch (MqttException e) {
            throw new NotifyException(e);
        }

        NotifyMessage resultMessage = null;
        // Subscribing happens before publishing, so a reply that comes back quickly is not missed.
        try {
            // 发送消息
            doSend(markNotifyMessage);

            // 接受消息
            resultMessage = receive(messageListener, timeout, markNotifyMessage.getId());
        } finally {
            // 取消订阅: also when the send fails, so no temporary subscription is left behind.
            try {
                mqttClient.unsubscribe(tempTopicString);
            } catch (MqttException e) {
                LOG.info("- unsubcribe the topic error [{}]", tempTopicString);
            }
        }
        // Null when no reply with the id arrived within the timeout.
        return resultMessage;
    }


    @Override
    public NotifyMessage sendAndReceiveMessage(MessageDestination messageDestination,
            NotifyMessage message, final long timeout) throws NotifyException {
        if (messageDestination != null) {
            // The check is on the current topicName field, not on the argument's topic. The
            // argument's topic replaces it two steps later.
            if (messageDestination.isTopic() && topicName != null && topicName.length() >= 1) {

                mqttClient = mqttMqConnection.getMqttClient();
                if (mqttClient == null) {
                    throw new NotifyException("can not connect MQTT");
                }
                // topicName is replaced before the message type is checked, so a rejected message
                // still changes where later sendMessage calls publish.
                topicName = messageDestination.getTopic();

                // 判断传来的数据是什么类型
                MarkNotifyMessage markNotifyMessage = null;
                if (message instanceof MarkNotifyMessage) {
                    markNotifyMessage = (MarkNotifyMessage) message;
                    // 设置id
                    if (markNotifyMessage.getId() == null || markNotifyMessage.getId().length() < 1) {
                        markNotifyMessage.setId(TraceIdUtils.getTraceId());
                    }

                    // 订阅的主题
                    String tempTopicString = AgentIdUtils.getAgentId() + "." + TraceIdUtils.getTraceId() + ".temp."
                            + markNotifyMessage.getFrom();
                    markNotifyMessage.setFrom(tempTopicString);
                    MqttMessageListener messageListener = new MqttMessageListener();
                    try {
                        // Unlike the other overload, no QoS is given here, so the client's default
                        // for subscribe applies.
                        mqttClient.subscribe(tempTopicString, messageListener);
                    } catch (MqttException e) {
                        throw new NotifyException(e);
                    }

                    NotifyMessage resultMessage = null;
                    try {
                        // 发送消息
                        doSend(markNotifyMessage);

                        // 接受消息
                        resultMessage = receive(messageListener, timeout, markNotifyMessage.getId());
                    } finally {
                        // 取消订阅: also when the send fails, so no temporary subscription is left behind.
                        try {
                            mqttClient.unsubscribe(tempTopicString);
                        } catch (MqttException e) {
                            LOG.info("- unsubcribe the topic error [{}]", tempTopicString);
                        }
                    }
                    // Null when no matching reply arrived in time.
                    return resultMessage;
                } else {
                    throw new NotifyException("no support message format please use MarkMqMessage  ");
                }
            } else {
                throw new NotifyException("messageDestination is null or isTopic is false");
            }
        } else {
            throw new NotifyException("messageDestination is null or isTopic is false");
        }
    }


    @Override
    public void close() throws NotifyException {
        LOG.debug("- close the mqttClient success");
        // Nothing happens when no send has fetched a client or the client is disconnected. Close
        // failures are logged at debug and never thrown.
        if (mqttClient != null && mqttClient.isConnected()) {
            try {
                mqttClient.close();
            } catch (MqttException e) {
                LOG.debug("- close the mqttClient fail, cause:[{}]", e.getMessage());
            }
        }
    }

    @Override
    public MessageDestination getDestination() throws NotifyException {
        // A new MessageDestination on each call, showing the topic as it is now, after any
        // overwrite by send.
        return new MessageDestination(topicName, true);
    }

    @Override
    public void setTimeToLive(final Long time) throws NotifyException {
        // There is no per-producer TTL for MQTT publishes, so this is always refused.
        throw new NotifyException("no support this method");
    }

    /**
     * 接受临时队列
     *
     * @param messageListener 临时队列监听
     * @param timeout 超时分装
     * @param id 监听的id,供选消息用
     * @return resultMessage
     */
    private NotifyMessage receive(final MqttMessageListener messageListener, long timeout, final String id) {
        NotifyMessage message = null;
        // A positive timeout polls every 10 ms until the deadline. Example: timeout 100 sets the
        // deadline 100 ms ahead; after each sleep the remaining time is recomputed, and the loop
        // ends once it reaches 0.
        if (timeout > 0) {
            long deadline = System.currentTimeMillis() + timeout;

            while (timeout > 0) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    // An interrupt ends the wait: the flag is kept for the caller and only the
                    // last lookup below is made.
                    Thread.currentThread().interrupt();
                    break;
                }
                if (timeout > 0) {
                    // Math.max keeps the remaining time at 0 once the deadline has passed, which
                    // ends the loop.
                    timeout = Math.max(deadline - System.currentTimeMillis(), 0);
                }

                // 防止临时队列为空的 引起的 空指针异常！
                if (messageListener.getTempMarkNotifyMessageMap().get(id) != null) {
                    LOG.debug(" - receive message id is[{}]", id);
                    // remove both returns the reply and drops it from the map, so it cannot be
                    // returned twice.
                    message = messageListener.getTempMarkNotifyMessageMap().remove(id);
                    return message;
                }
            }
            // One last lookup after the loop catches a reply that arrived during the final sleep.
            message = messageListener.getTempMarkNotifyMessageMap().remove(id);
            if (message == null) {
                LOG.debug(" - receive message is null the id is [{}]", id);
            }
        } else {
            // A zero or negative timeout makes a single check without waiting. This nearly always
            // returns null, because the reply has had no time to arrive.
            if (messageListener.getTempMarkNotifyMessageMap() != null) {
                message = messageListener.getTempMarkNotifyMessageMap().remove(id);
                if (message == null) {
                    LOG.debug(" - receive message is null the id is [{}]", id);
                }
            } else {
                LOG.debug(" - receive message is null the id is [{}]", id);
            }
        }
        return message;
    }

    /**
     * 软发
     *
     * @param markNotifyMessage 消息封装类
     * @throws NotifyException 消息层级异常
     */
    private void doSend(final MarkNotifyMessage markNotifyMessage) throws NotifyException {
        // 发送消息给MQTT服务器
        try {
            // 设置id
            if (markNotifyMessage.getId() == null || markNotifyMessage.getId().length() < 1) {
                // Direct sendMessage and send calls also get an id here, so every head has one.
                markNotifyMessage.setId(TraceIdUtils.getTraceId());
            }

            // 获取头信息
            HeadMessage headMessage = new HeadMessage(markNotifyMessage.getType(), markNotifyMessage.getId(),
                    markNotifyMessage.getFrom(), markNotifyMessage.getTo());
            // Only type, id, from and to go into the JSON head. The data follows it as raw UTF-8
            // bytes.
            String headMessageString = JSON.toJSONString(headMessage);
            LOG.debug(" - send message head is [{}]", headMessageString);

            // 转换成bytes
            byte[] headMessageBytes = headMessageString.getBytes("utf-8");
            // The prefix comes from BytesUtils.intToByteArray. MqttMessageListener reads the head
            // length from the first 2 bytes.
            byte[] headLengthBytes = BytesUtils.intToByteArray(headMessageBytes.length);
            // The data must not be null. getBytes would throw a NullPointerException, which none
            // of these catch blocks turn into a NotifyException.
            byte[] dataBytes = markNotifyMessage.getData().getBytes("utf-8");
            byte[] joinedArray = new byte[headLengthBytes.length + headMessageBytes.length + dataBytes.length];
            bytesUtils(joinedArray, headMessageBytes, headLengthBytes, dataBytes);

            // 发送
            MqttMessage mqttMessage = new MqttMessage(joinedArray);
            // QoS 0 is at-most-once delivery with no acknowledgement. A lost request only shows up
            // as a null reply after the timeout.
            mqttMessage.setQos(0);
            // Publishes to whatever topicName holds at this moment, which send may have changed
            // earlier.
            mqttClient.publish(topicName, mqttMessage);
            LOG.debug(" - send message success the head is [{}]", headMessageString);
        } catch (MqttPersistenceException e) {
            
                // Each failure logs the target and topic before being wrapped in a
                // NotifyException.
                LOG.warn(" - the to is [{}],the topicName is [{}]", markNotifyMessage.getTo(), topicName);
            
            throw new NotifyException(e);
        } catch (MqttException e) {
                LOG.warn(" - the to is [{}],the topicName is [{}]", markNotifyMessage.getTo(), topicName);
            
            throw new NotifyException(e);
        } catch (UnsupportedEncodingException e) {
                LOG.warn(" - the to is [{}],the topicName is [{}]", markNotifyMessage.getTo(), topicName);
            
            throw new NotifyException(e);
        }
    }
}
