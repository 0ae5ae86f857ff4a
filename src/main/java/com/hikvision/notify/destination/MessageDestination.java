package com.hikvision.notify.destination;

/**
 * A named destination: a topic when isTopic is true, else a queue.
 */
public class MessageDestination {

    private String topic;

    private boolean isTopic;

    public MessageDestination(String topic, boolean isTopic) {
        this.topic = topic;
        this.isTopic = isTopic;
    }

    public String getTopic() {
        return topic;
    }

    public boolean isTopic() {
        return isTopic;
    }
}
