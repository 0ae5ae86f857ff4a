/*
 * Runs the notify API over an MQTT broker with the Paho client, keeping one MqttClient that is
 * rebuilt on demand when it is missing or disconnected. getMqttClient() is the shared entry point:
 * under clientLock it resolves the broker URL, keeps one client ID across reconnections and
 * connects, returning null on failure. start() connects once and starts a ConsumerDaemonThread
 * that holds this connection, and close() stops that thread before disconnecting. Consumers and
 * producers receive this object rather than a client, so they can reach the current client through
 * it.
 */
package com.hikvision.notify.connection;

import com.hikvision.notify.consumer.MqttMqConsumer;
import com.hikvision.notify.consumer.NotifyConsumer;
import com.hikvision.notify.destination.MessageDestination;
import com.hikvision.notify.exception.NotifyException;
import com.hikvision.notify.producer.MqttMqProducer;
import com.hikvision.notify.producer.NotifyProducer;
import com.hikvision.notify.thread.ConsumerDaemonThread;
import com.hikvision.notify.util.PipeUtils;
import com.hikvision.notify.util.TraceIdUtils;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttSecurityException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MqttMqConnection  implements NotifyConnection{
	private static final Logger LOG = LoggerFactory.getLogger(MqttMqConnection.class);

	private MqttClient client;
	private String host;
	private String clientId = null;
	private MqttConnectOptions connOpts;
	private String userName;
	private String password;
	private NotifyConnectionFactory mqConnectionFactory;
	private MemoryPersistence persistence = new MemoryPersistence();
	private ConsumerDaemonThread consumerDaemonThread = null;

	/**
	 * Guards building the client and changing clientId, so two threads cannot replace the client
	 * at the same time.
	 */
	private final Object clientLock = new Object();

	public MqttMqConnection(NotifyConnectionFactory mqConnectionFactory, boolean isPersistent)throws NotifyException {
		this.mqConnectionFactory = mqConnectionFactory;
		if (mqConnectionFactory != null) {
			userName = mqConnectionFactory.getUserName();
			password = mqConnectionFactory.getPassword();
		}

		connOpts = new MqttConnectOptions();
		// Clean session, MQTT 3.1.1 and a 20-second keep-alive; the user name is set even when
		// null, the password only when present.
		connOpts.setMqttVersion(MqttConnectOptions.MQTT_VERSION_3_1_1);
		connOpts.setCleanSession(true);
		connOpts.setUserName(userName);
		if (password != null) {
			connOpts.setPassword(password.toCharArray());
		}
		connOpts.setKeepAliveInterval(20);

		consumerDaemonThread = new ConsumerDaemonThread(this);	
		consumerDaemonThread.setName("localnotify consumerDaemonThread");

		if (LOG.isDebugEnabled()) {
            LOG.debug("- prepare consumerDaemonThread finish");
        }
	}

	@Override
	public NotifyConsumer createConsumer(MessageDestination destination) throws NotifyException {
		return new MqttMqConsumer(this, destination);
	}
	
	@Override
    public NotifyConsumer createDurableConsumer(MessageDestination destination) throws NotifyException {
        // Same as createConsumer: the MQTT side does not distinguish durable consumers here.
        return new MqttMqConsumer(this, destination);
    }

	@Override
	public NotifyProducer createProducer(MessageDestination destination, boolean isPersistent)throws NotifyException {		
		return new MqttMqProducer(this, destination);
	}

	@Override
	public NotifyProducer createProducer()throws NotifyException {		
		// The only producer without an explicit destination, fixed to topic.notify.local.proxy.
		return new MqttMqProducer(this, new MessageDestination("topic.notify.local.proxy", true));
	}

	/**
	 * stop() and restart() do nothing for MQTT; the link is managed through getMqttClient() and
	 * close().
	 */
	@Override
	public void stop()throws NotifyException {
	}

	@Override
	public void start()throws NotifyException {
		try {
			if (client == null || !client.isConnected()) {
				client = getMqttClient();
			}
		} catch (Exception e) {
			LOG.warn("- conenct the MQTT error [{}]", e.getMessage());
			// A failed connect does not stop start(): the daemon thread below is started either
			// way.
			client = null;
		}
		consumerDaemonThread.start();
		if (LOG.isDebugEnabled()) {
            LOG.debug("- consumerDaemonThread start");
        }
	}
	
	private String getHost() {
		String host = null;
		if (mqConnectionFactory != null) {
			host = mqConnectionFactory.getBrokerURL();
		}
		if (host == null) {
			// no broker configured: use the local broker whose port is published via named pipe
			int port = PipeUtils.getPortByNamedPipe();
			host = "tcp://127.0.0.1:" + port;
		} else {
			host = host.replaceFirst("mqtt", "tcp"); 
		}
		LOG.debug("- the mqtt host is [{}]", host);
		return host;
	}

	public MqttClient getMqttClient() {
		try {
			synchronized (clientLock) {
				if (client == null || !client.isConnected()) {
					host = getHost();
					// Generated only once, so every rebuilt client reconnects under the same ID
					// unless setClientId changes it.
					if (clientId == null) {
						clientId = TraceIdUtils.getTraceId();
					}
					// The client it replaces is disconnected, so it can be closed to release its
					// resources before the new one is built.
					if (client != null) {
						client.close();
					}
					client = new MqttClient(host, clientId, persistence);
					// Waits up to 600000 ms, that is ten minutes, for each blocking client action
					// such as the connect below.
					client.setTimeToWait(600000L);
					client.connect(connOpts);
				}
			}
		} catch (MqttSecurityException e) {
			// Every connect failure is logged and returns null instead of throwing, so callers must
			// check for null.
			LOG.warn("- conenct the MQTT error [{}]", e.getMessage());
			return null;
		} catch (MqttException e) {
			LOG.warn("- conenct the MQTT error [{}]", e.getMessage());
			return null;
		} catch (Exception e) {
			LOG.warn("- conenct the MQTT error [{}]", e.getMessage());
			return null;
		}
		return client;
	}

	@Override
	public void restart()throws NotifyException {
	}

	@Override
	public void close()throws NotifyException {
		consumerDaemonThread.stopThread();
		try {
			LOG.debug("- close connect MQTT");
			// Only a connected client is disconnected and closed; one already disconnected is left
			// as it is.
			if (client != null && client.isConnected()) {
				client.disconnect();
				client.close();
			}
		} catch (MqttException e) {
			throw new NotifyException(e);
		}
	}

	@Override
	public void setClientId(String clientId) throws NotifyException {
		synchronized (clientLock) {
			this.clientId = clientId;
		}
	}

	public ConsumerDaemonThread getConsumerDaemonThread() {
		return consumerDaemonThread;
	}
}
