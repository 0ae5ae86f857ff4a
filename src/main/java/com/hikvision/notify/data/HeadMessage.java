package com.hikvision.notify.data;

/**
 * The JSON head of an MQTT frame. Its property names match MarkNotifyMessage, so that the
 * receiving side parses the head into one.
 */
public class HeadMessage {

    private String type;

    private String id;

    private String from;

    private String to;

    public HeadMessage(String type, String id, String from, String to) {
        this.type = type;
        this.id = id;
        this.from = from;
        this.to = to;
    }

    public String getType() {
        return type;
    }

    public String getId() {
        return id;
    }

    public String getFrom() {
        return from;
    }

    public String getTo() {
        return to;
    }
}
