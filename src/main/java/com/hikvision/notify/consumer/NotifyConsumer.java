package com.hikvision.notify.consumer;

import com.hikvision.notify.data.NotifyMessage;
import com.hikvision.notify.exception.NotifyException;
import com.hikvision.notify.listener.NotifyMessageListener;

/**
 * this interface support to receive message by topic and
 * queue.
 * 
 */
public interface NotifyConsumer {

	/**
	 * the message listener is asynchronous mode,it began
	 * immediately according to the receive message , others are synchronous
	 * mode, need to manually receive the message.
	 * 
	 * @param messageListener
	 *            messageListener
	 * @throws NotifyException
	 *             NotifyException
	 */
	void receive(NotifyMessageListener messageListener) throws NotifyException;

	/**
	 * Receives the next message that arrives within the specified timeout
	 * interval. this call blocks until a message arrives, the timeout expires,
	 * or this message consumer is closed.
	 * 
	 * @param timeout
	 *            - the timeout value (in milliseconds) , a time out of zero
	 *            never expires.
	 * @throws NotifyException
	 *             NotifyException
	 * @return NotifyMessage
	 */
	NotifyMessage receive(long timeout) throws NotifyException;

	/**
	 * Receives the next message produced for this message consumer. this call
	 * blocks indefinitely until a message is produced or until this message
	 * consumer is closed.
	 * 
	 * @return NotifyMessage
	 * @throws NotifyException
	 *             NotifyException
	 */
	NotifyMessage receive() throws NotifyException;

	/**
	 * Receives the next message if one is immediately available.
	 * 
	 * @return NotifyMessage
	 * @throws NotifyException
	 *             NotifyException
	 */
	NotifyMessage receiveNoWait() throws NotifyException;

	/**
	 * MessageListener.
	 * 
	 * @return NotifyMessageListener
	 * @throws NotifyException
	 *             NotifyException
	 */
	NotifyMessageListener getMessageListener() throws NotifyException;

	/**
	 * setMessageListener.
	 * 
	 * @param listener
	 *            NotifyMessageListener
	 * @throws NotifyException
	 *             NotifyException
	 */
	void setMessageListener(NotifyMessageListener listener) throws NotifyException;

	/**
	 * close consumer.
	 * 
	 * @throws NotifyException
	 *             NotifyException
	 */
	void close() throws NotifyException;

	/**
	 * @param topicName
	 *            topicName
	 * @throws NotifyException
	 *             NotifyException
	 */
	void unsubscribe(String topicName) throws NotifyException;

}
