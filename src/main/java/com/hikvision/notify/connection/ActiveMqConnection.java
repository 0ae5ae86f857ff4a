/*
 * Wraps a JMS connection to an ActiveMQ broker behind NotifyConnection. The connection is built
 * lazily in start() and handed to each consumer and producer this class creates. The constructor
 * only prepares a connection factory. start() creates the connection under the client ID given to
 * setClientId, then starts it on a separate thread. stop(), restart() and close() all act on that
 * same connection field, so setClientId and start() must come before consumers or producers are
 * created.
 */
package com.hikvision.notify.connection;

import com.hikvision.notify.consumer.ActiveMqConsumer;
import com.hikvision.notify.consumer.NotifyConsumer;
import com.hikvision.notify.destination.MessageDestination;
import com.hikvision.notify.exception.NotifyException;
import com.hikvision.notify.producer.ActiveMqProducer;
import com.hikvision.notify.producer.NotifyProducer;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.JMSException;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ActiveMqConnection  implements NotifyConnection{
    private static final Logger LOG = LoggerFactory.getLogger(ActiveMqConnection.class);
    private Connection connection;
    /**
     * Built in the constructor from the user name, password and URL read at that moment; for a tcp
     * URL, NotifyConnectionFactory has wrapped it as failover:(url)?initialReconnectDelay=5000
     * while this object is being constructed.
     */
    private ConnectionFactory connectionFactory = null;
    /**
     * Starts empty, which start() rejects, so setClientId must be called with a non-empty ID
     * first.
     */
    String clientId = "";

    public ActiveMqConnection(NotifyConnectionFactory mqConnectionFactory)throws NotifyException {
        connectionFactory = new ActiveMQConnectionFactory(mqConnectionFactory.getUserName(),
        		mqConnectionFactory.getPassword(), mqConnectionFactory.getBrokerURL());
		LOG.debug("- the connect url is [{}]",  mqConnectionFactory.getBrokerURL());
    }

    @Override
    public NotifyConsumer createConsumer(MessageDestination destination) throws NotifyException {
    	ActiveMqConsumer activemqConsumer = null;
    	try {
    		// Passes the connection field as it is now; it stays null until start() has created
    		// it. The false flag, against true in createDurableConsumer, is the only difference
    		// between the two methods.
    		activemqConsumer = new ActiveMqConsumer(connection, destination, false);
    	} catch (Exception e) {
    		throw new NotifyException(e);
    	}
        return activemqConsumer;
    }
    
    @Override
    public NotifyConsumer createDurableConsumer(MessageDestination destination) throws NotifyException{
    	ActiveMqConsumer activemqConsumer = null;
    	try {
    		activemqConsumer = new ActiveMqConsumer(connection, destination, true);
    	} catch (Exception e) {
    		throw new NotifyException(e);
    	}
        return activemqConsumer;
    }

    @Override
    public NotifyProducer createProducer(MessageDestination destination, boolean isPersistent)
    		throws NotifyException {
    	ActiveMqProducer activeMqProducer = null;
    	try {
    		activeMqProducer = new ActiveMqProducer(connection, destination, isPersistent);
    	} catch (Exception e) {
    		throw new NotifyException(e);
    	}
        return activeMqProducer;
    }

    /**
     * Unlike the MQTT connection, which has a default topic, this one always refuses a producer
     * without a destination.
     */
    @Override
    public NotifyProducer createProducer()throws NotifyException {
        throw new NotifyException("not suppot default Producer");
    }

    @Override
    public void start() throws NotifyException {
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
	    	// connection.start() runs on its own thread, so start() returns without waiting, and a
	    	// failure there is only logged at debug level, not rethrown.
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
	    	thread.setName("notify-consumer-start:" + clientId);
	    	thread.start();
		} catch (JMSException e) {
			// Errors from creating the connection or setting the client ID (one in use, say) are
			// rethrown; the connection is dropped so that a later start() creates it again.
			LOG.debug("-  start connection AMQ error[{}]",  e.getMessage());
			close();
			connection = null;
			throw new NotifyException(e);
		}
    }

    @Override
    public void stop()throws NotifyException {
		try {
			LOG.debug("- stop connection AMQ");
			if (connection != null) {
				connection.stop();
			} else {
				LOG.debug("- the connection is null");
			}
		} catch (JMSException e) {
			throw new NotifyException(e);
		}
    }

    @Override
    public void restart()throws NotifyException  {
    	try {
    		LOG.debug("- restart connection AMQ");
	    	if (connection != null) {
				// Resumes a connection paused by stop(), on the calling thread and rethrowing
				// failures, unlike start().
				connection.start();
			} else {
				LOG.debug("- the connection is null");
			}	
		}	catch (JMSException e) {
			throw new NotifyException(e);
		}
    	
    }

    @Override
    public void close()throws NotifyException  {
		try {
			LOG.debug("- close connection AMQ");
			if (connection != null) {
				connection.close();
			} else {
				LOG.debug("- the connection is null");
			}
		} catch (JMSException e) {
			throw new NotifyException(e);
		}
    }

	@Override
	public void setClientId(String clientId) throws NotifyException {
		this.clientId = clientId;
	}
}
