/*
 * Plain mutable bean: callers build an MQTT message through its setters, and the receiving side
 * fills one back in the same way. Its four head properties share names with HeadMessage's getters,
 * so a parsed head fills the same fields.
 */
package com.hikvision.notify.data;

/**
 * The MQTT message: type, id, from and to travel in the frame head, data after it.
 */
public class MarkNotifyMessage implements NotifyMessage {

    private String type;

    /**
     * Callers in the tests leave this unset; the producer assigns one on send, and a reply carries
     * its request's id back.
     */
    private String id;

    private String from;

    private String to;

    private String data;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }

    @Override
    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }
}
