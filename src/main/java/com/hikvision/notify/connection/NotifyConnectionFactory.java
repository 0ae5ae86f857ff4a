package com.hikvision.notify.connection;

import com.hikvision.notify.exception.NotifyException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NotifyConnectionFactory {
	private static final Logger LOG = LoggerFactory.getLogger(NotifyConnectionFactory.class);
	private String brokerURL; 
    private String userName;
    private String password;

    private NotifyConnection mqConnection;

    public NotifyConnectionFactory() {
    	
    }

    public NotifyConnectionFactory(String brokerURL, String userName, String password){
    	this.brokerURL = brokerURL;
    	this.password = password;
    	this.userName = userName;
    }

    
    public String getBrokerURL() {
		return brokerURL;
	}

	public void setBrokerURL(String brokerURL) {
		this.brokerURL = brokerURL;
	}

    public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}


    /**
     * The URL scheme picks the implementation: tcp gives ActiveMQ, ssl gives SSL ActiveMQ, and
     * anything else, including null, gives MQTT. A tcp or ssl URL is wrapped for the connection
     * being built only; the field keeps the URL as given, so a later call picks the same kind.
     */
    public NotifyConnection createNotifyConnection()throws NotifyException {
        String url = brokerURL;
        if (brokerURL != null  && brokerURL.startsWith("tcp")) {
        	brokerURL = "failover:("+brokerURL+")?initialReconnectDelay=5000";
        	 mqConnection = new ActiveMqConnection(this);
        	 LOG.debug("- create MqConnection [{}]",  brokerURL);
        } else if (brokerURL != null  && brokerURL.startsWith("ssl")) {
        	//create SSL connect Url
        	brokerURL = "failover:("+brokerURL+")?initialReconnectDelay=5000";
        	mqConnection = new SSLMqConnection(this);
       } else {

    	   // A null brokerURL makes MqttMqConnection use the local broker.
    	   mqConnection = new MqttMqConnection(this,false);
       }
       brokerURL = url;
       return mqConnection;  
    }
}
