/*
 * Subscribes to one MQTT topic through a shared MqttMqConnection and supports push mode only.
 * receive(listener) registers a callback with the connection's consumer daemon thread that splits
 * each payload into a length-prefixed JSON header and a UTF-8 body, builds a MarkNotifyMessage
 * from them and passes it to the listener field. The three pull methods throw NotifyException on
 * every call. close and unsubscribe both remove a broker subscription through the connection's
 * MqttClient without disconnecting that client.
 */
package com.hikvision.notify.consumer;

import com.alibaba.fastjson.JSON;
import com.hikvision.notify.connection.MqttMqConnection;
import com.hikvision.notify.data.MarkNotifyMessage;
import com.hikvision.notify.data.NotifyMessage;
import com.hikvision.notify.destination.MessageDestination;
import com.hikvision.notify.exception.NotifyException;
import com.hikvision.notify.listener.NotifyMessageListener;
import com.hikvision.notify.util.BytesUtils;

import org.eclipse.paho.client.mqttv3.IMqttMessageListener;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * mqtt consumer
 * 
 */
public class MqttMqConsumer implements NotifyConsumer {

	private static final Logger log = LoggerFactory.getLogger(MqttMqConsumer.class);

	private String topicName;

	private NotifyMessageListener messageListener;

	private MqttMqConnection mqttMqConnection;

	/**
	 * @param mqttMqConnection
	 *            MqttMqConnection
	 * @param destination
	 *            MessageDestination
	 */
	public MqttMqConsumer(MqttMqConnection mqttMqConnection, MessageDestination destination) {
		this.mqttMqConnection = mqttMqConnection;
		this.topicName = destination.getTopic();
	}

	@Override
	public void receive(NotifyMessageListener messageListener) throws NotifyException {
		this.messageListener = messageListener;
		log.debug("- consumer start to listener [{}] message", topicName);
		// The callback is handed to the connection's daemon thread keyed by topicName; nothing
		// here calls subscribe on the client directly.
		mqttMqConnection.getConsumerDaemonThread().putTopicFilter(topicName, new IMqttMessageListener() {
			@Override
			public void messageArrived(String topic, MqttMessage message) throws Exception {
				// Payload layout is two length bytes, the header JSON, then the body; e.g. a
				// 17-byte payload whose first two bytes decode to 10 gives header bytes 2 to 11
				// and body bytes 12 to 16.
				byte[] messageBytes = message.getPayload();
				byte[] lengthBytes = new byte[2];
				System.arraycopy(messageBytes, 0, lengthBytes, 0, lengthBytes.length);
				// A payload shorter than two bytes, or than two plus the decoded header length,
				// makes arraycopy throw IndexOutOfBoundsException out of messageArrived.
				byte[] headMessageBytes = new byte[BytesUtils.byteArrayToInt(lengthBytes)];
				System.arraycopy(messageBytes, lengthBytes.length, headMessageBytes, 0, headMessageBytes.length);
				String headMessageString = new String(headMessageBytes, "utf-8");
				if (log.isDebugEnabled()) {
					log.debug("- mqtt receive message :{}", headMessageString);
				}
				MarkNotifyMessage markMqMessage = JSON.parseObject(headMessageString, MarkNotifyMessage.class);

				// Everything after the header is the body: 17 - 2 - 10 = 5 bytes in the example
				// above, and a payload with no bytes past the header gives an empty string.
				byte[] dataBytes = new byte[messageBytes.length - lengthBytes.length - headMessageBytes.length];
				System.arraycopy(messageBytes, lengthBytes.length + headMessageBytes.length, dataBytes, 0, dataBytes.length);
				markMqMessage.setData(new String(dataBytes, "UTF-8"));
				// The field, so a listener set later through setMessageListener is the one called.
				MqttMqConsumer.this.messageListener.onMessage(markMqMessage);
			}
		});
	}

	@Override
	public NotifyMessage receive(long timeout) throws NotifyException {
		throw new NotifyException("the method is not support");
	}

	@Override
	public NotifyMessage receive() throws NotifyException {
		throw new NotifyException("the method is not support");
	}

	@Override
	public NotifyMessage receiveNoWait() throws NotifyException {
		throw new NotifyException("the method is not support");
	}

	@Override
	public NotifyMessageListener getMessageListener() throws NotifyException {
		return messageListener;
	}

	@Override
	public void setMessageListener(NotifyMessageListener listener) throws NotifyException {
		this.messageListener = listener;
	}

	@Override
	public void close() throws NotifyException {
		try {
			MqttClient mqttClient = mqttMqConnection.getMqttClient();
			if (mqttClient != null) {
				// Removes only this consumer's topic subscription; the client is left connected.
				mqttClient.unsubscribe(topicName);
			} else {
				log.debug("- can not close mqtt ");
			}
		} catch (MqttException e) {
			throw new NotifyException(e);
		}
	}

	@Override
	public void unsubscribe(String topicName) throws NotifyException {
		try {
			MqttClient mqttClient = mqttMqConnection.getMqttClient();
			// Unlike close, this also requires a connected client and only logs otherwise; it
			// unsubscribes the name passed in, which need not be this consumer's topic.
			if (mqttClient != null && mqttClient.isConnected()) {
				mqttClient.unsubscribe(topicName);
			} else {
				log.debug("- can not connect mqtt and unsubscribe {}", topicName);
			}
		} catch (MqttException e) {
			throw new NotifyException(e);
		}
	}
}
