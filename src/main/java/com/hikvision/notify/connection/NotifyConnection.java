/*
 * Common contract for the ActiveMQ, SSL ActiveMQ and MQTT connections that NotifyConnectionFactory
 * chooses between by broker URL scheme; callers set a client ID, start, then create consumers and
 * producers from the same connection.
 */
package com.hikvision.notify.connection;

import com.hikvision.notify.consumer.NotifyConsumer;
import com.hikvision.notify.destination.MessageDestination;
import com.hikvision.notify.exception.NotifyException;
import com.hikvision.notify.producer.NotifyProducer;

public interface NotifyConnection {
	NotifyConsumer createConsumer(MessageDestination destination) throws NotifyException;
	
	NotifyConsumer createDurableConsumer(MessageDestination destination) throws NotifyException;

	/**
     *  @param isPersistent , the MQTT not relate to this parameter
     * */
    NotifyProducer createProducer(MessageDestination destination, boolean isPersistent) throws NotifyException;

    /**
     * create default Producer
     * */
    NotifyProducer createProducer()throws NotifyException;

    void stop()throws NotifyException;

    void start()throws NotifyException;

    void restart()throws NotifyException;

    void close()throws NotifyException;

    /**
     * The JMS implementations require a non-empty ID before start(); MQTT generates one when none
     * is set.
     */
    void setClientId(String clientId) throws NotifyException;
}
