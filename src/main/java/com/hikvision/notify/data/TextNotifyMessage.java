package com.hikvision.notify.data;

/**
 * The text message that the JMS consumers hand out and that callers send.
 */
public class TextNotifyMessage implements NotifyMessage {

    private String data;

    public TextNotifyMessage() {
    }

    public TextNotifyMessage(String data) {
        this.data = data;
    }

    @Override
    public String getData() {
        return data;
    }
}
