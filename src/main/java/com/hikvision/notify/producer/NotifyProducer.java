package com.hikvision.notify.producer;

import com.hikvision.notify.data.NotifyMessage;
import com.hikvision.notify.destination.MessageDestination;
import com.hikvision.notify.exception.NotifyException;

/**
 *
 * 接口：生产者的 接口
 */
public interface NotifyProducer {

    /**
     * 发送信息。
     *
     * @param message NotifyMessage
     * @throws NotifyException 异常
     */
    void sendMessage(NotifyMessage message) throws NotifyException;


    /**
     * 发送信息。带有多少时间就超时了.
     *
     * @param message NotifyMessage
     * @param timeToLive 距离第一次发送的时间的超时时间
     * @throws NotifyException 异常
     */
    void sendMessageWithTimeLimit(NotifyMessage message,Long timeToLive) throws NotifyException;


    /**
     * 发送消息.
     *
     * @param messageDestination MessageDestination
     *                           ps：这里的 destination是MessageDestination类的对象
     * @param mqMessage NotifyMessage
     * @throws NotifyException 异常
     */
    void send(MessageDestination messageDestination, NotifyMessage mqMessage) throws NotifyException;
    
    /**
     * 发送消息并接收消息 By Topic
     *
     * @param mqMessage 要发送的消息.
     * @param timeout 阻塞时间.
     * @return NotifyMessage
     * @throws NotifyException 异常
     */
    NotifyMessage sendAndReceiveMessage(NotifyMessage mqMessage, long timeout) throws NotifyException;
    
    /**
     * 发送消息并接收消息 By Topic
     * @param messageDestination ：发送方
     * @param mqMessage：发送的信息
     * @param timeout:超时方法超多少ms
     * @return NotifyMessage
     * @throws NotifyException 异常
     */
    NotifyMessage sendAndReceiveMessage(MessageDestination messageDestination,
									NotifyMessage mqMessage, long timeout) throws NotifyException;

    /**
     * 关闭 producer的连接，因为一个connection  有  多个 producer.
     *
     * @throws NotifyException 异常
     */
    void close() throws NotifyException;


    /**
     * 得到发送方
     *
     * @return MessageDestination
     * @throws NotifyException 异常
     */
    MessageDestination getDestination() throws NotifyException;

    /**
     * 设置采用 sendMessage(对象) 的方法 的 ttl
     *
     * @param timeToLive 发送的超时时间（毫秒）
     * @throws NotifyException 异常
     */
    void setTimeToLive(Long timeToLive) throws NotifyException;

}
