/*
 * Wraps a JMS connection to an ActiveMQ broker over SSL behind NotifyConnection, working like the
 * plain ActiveMQ connection but built from ActiveMQSslConnectionFactory. The constructor only
 * prepares the factory. start() creates the connection under the client ID from setClientId and
 * starts it on a separate thread. Consumers and producers are handed the connection field, which
 * stays null until start() has run, and stop(), restart() and close() act on that same field.
 */
package com.hikvision.notify.connection;

import com.hikvision.notify.consumer.NotifyConsumer;
import com.hikvision.notify.consumer.SSLConsumer;
import com.hikvision.notify.destination.MessageDestination;
import com.hikvision.notify.exception.NotifyException;
import com.hikvision.notify.producer.NotifyProducer;
import com.hikvision.notify.producer.SSLProducer;

import javax.jms.Connection;
import javax.jms.JMSException;

import org.apache.activemq.ActiveMQSslConnectionFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SSLMqConnection  implements NotifyConnection{
    private static final Logger LOG = LoggerFactory.getLogger(SSLMqConnection.class);
    private Connection connection;
    private ActiveMQSslConnectionFactory connectionFactory;
    /**
     * Starts empty, which start() rejects, so setClientId must supply a non-empty ID first.
     */
    private String clientId = "";

    private void init(NotifyConnectionFactory mqConnectionFactory) {
    	
    	// The URL is read at construction, while NotifyConnectionFactory has it wrapped as
    	// failover:(url)?initialReconnectDelay=5000; user name and password are set on the factory
    	// afterwards.
    	connectionFactory = new ActiveMQSslConnectionFactory(mqConnectionFactory.getBrokerURL());
    	connectionFactory.setUserName(mqConnectionFactory.getUserName());
    	connectionFactory.setPassword(mqConnectionFactory.getPassword());
		LOG.debug("- the connect url is [{}]",  mqConnectionFactory.getBrokerURL());
    }

    public SSLMqConnection(NotifyConnectionFactory mqConnectionFactory) {
         init(mqConnectionFactory);
    }

    @Override
    public NotifyConsumer createConsumer(MessageDestination destination) throws NotifyException {
    	SSLConsumer sslConsumer = null;
    	try {
    		sslConsumer = new SSLConsumer(connection, destination, false);
    	} catch (Exception e) {
    		throw new NotifyException(e);
    	}
        return sslConsumer;
    }
    
    @Override
    public NotifyConsumer createDurableConsumer(MessageDestination destination) throws NotifyException{
    	SSLConsumer sslConsumer = null;
    	try {
    		// The true flag is the only difference from createConsumer.
    		sslConsumer = new SSLConsumer(connection, destination, true);
    	} catch (Exception e) {
    		throw new NotifyException(e);
    	}
        return sslConsumer;
    }

    @Override
    public NotifyProducer createProducer(MessageDestination destination, boolean isPersistent)throws NotifyException {
        // Unlike the consumer methods, anything thrown while building the producer is not wrapped
        // in NotifyException here.
        return new SSLProducer(connection, destination, isPersistent);
    }

    /**
     * Always refuses a producer without a destination.
     */
    @Override
    public NotifyProducer createProducer() throws NotifyException {
        throw new NotifyException("not support default SSL Producer");
    }

    @Override
    public void stop() throws NotifyException{
		try {
			LOG.debug("- stop connection SSL");
			// stop() pauses delivery but keeps the connection so restart() can resume it.
			if (connection != null) {
				connection.stop();
			} else {
				LOG.debug("- the connection is null");
			}
		} catch (JMSException e) {
			e.printStackTrace();
			throw new NotifyException(e);
		}
    }

    @Override
    public void start() throws NotifyException{
		try {
			if (connection == null) {
				if (clientId == null || clientId.length() < 1) {
		            // Thrown directly, not through the JMSException handler below, so no close()
		            // is attempted.
		            throw new NotifyException("the clientId is null");
		        }
				connection = connectionFactory.createConnection();
		        connection.setClientID(clientId);
			}
	    	LOG.debug("-  start connection AMQ");
	    	// Starting runs on its own thread, so start() returns at once and a failure there is
	    	// only logged at debug level.
	    	Thread thread = new Thread(new Runnable() {      
	            @Override
	            public void run() {
	            	try {
	        			connection.start();
	        		} catch (JMSException e) {
	        			LOG.debug("-  start connection AMQ error[{}]",  e.getMessage());
	        		}   	
	            }  
	        });
	        thread.setName("notify-SSLConnect-start:" + clientId);
			thread.start();	
		} catch (JMSException e) {
			// Errors from creating the connection or setting the client ID (one in use, say) are
			// rethrown; the connection is dropped so that a later start() creates it again.
			LOG.debug("-  start connection SSL error[{}]",  e.getMessage());
			e.printStackTrace();
			close();
			connection = null;
			throw new NotifyException(e);
		}
    }

    @Override
    public void restart() throws NotifyException {
    	try {
    		LOG.debug("- restart connection AMQ");
	    	if (connection != null) {
				// Resumes a connection paused by stop(), on the calling thread, rethrowing any
				// failure.
				connection.start();
			} else {
				LOG.debug("- the connection is null");
			}	
		}	catch (JMSException e) {
			e.printStackTrace();
			throw new NotifyException(e);
		}
    	
    }
     
    @Override
    public void close() throws NotifyException {
    	try {
			LOG.debug("- close connection SSL");
			if (connection != null) {
				connection.close();
			} else {
				LOG.debug("- the connection is null");
			}
		} catch (JMSException e) {
			e.printStackTrace();
			throw new NotifyException(e);
		}
    }

	@Override
	public void setClientId(String clientId) throws NotifyException {
		this.clientId = clientId;
	}
}
