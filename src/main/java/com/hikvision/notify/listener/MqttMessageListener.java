/*
 * Turns one MQTT payload into a MarkNotifyMessage and stores it in a map, keyed by its id, for a
 * caller to pick up later. Each payload has a 2-byte head length, then a UTF-8 JSON head of that
 * length, then UTF-8 data. The producer's request-reply path makes one listener per request,
 * subscribes it to a temporary topic and polls the map for the reply id.
 */
package com.hikvision.notify.listener;

import com.alibaba.fastjson.JSON;
import com.hikvision.notify.data.MarkNotifyMessage;
import com.hikvision.notify.util.BytesUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.paho.client.mqttv3.IMqttMessageListener;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * MQTT接受即同步. 发送消息并同步等待接收消息 的 使用 订阅 临时主题的 messageListener
 *
 */
public class MqttMessageListener implements IMqttMessageListener {

    /** LOG. **/
    private static final Logger LOG = LoggerFactory.getLogger(MqttMessageListener.class);

    /** tempMarkNotifyMessageMap 接受的临时消息.**/
    private volatile Map<String, MarkNotifyMessage> tempMarkNotifyMessageMap = new ConcurrentHashMap<String, MarkNotifyMessage>();

    /**
     * Called on the MQTT client's thread while the requesting thread polls the map, hence the
     * concurrent map. Example: a 27-byte payload whose first two bytes decode to 20 gives a
     * 20-byte JSON head and 5 data bytes.
     */
    public void messageArrived(String topic, MqttMessage message) throws Exception {
        byte[] messageBytes = message.getPayload();
        byte[] lengthBytes = new byte[2];
        // Payloads shorter than the 2-byte prefix are logged and dropped, not thrown, so the
        // client's delivery keeps going.
        if (messageBytes == null || messageBytes.length < lengthBytes.length) {
            LOG.warn("- receive message with invalid length on topic [{}]", topic);
            return;
        }
        System.arraycopy(messageBytes, 0, lengthBytes, 0, lengthBytes.length);

        // 消息头数组
        int headLength = BytesUtils.byteArrayToInt(lengthBytes);
        // The head must fit in what follows the prefix. With a 27-byte payload, any value from 0
        // to 25 passes, and 26 is rejected.
        if (headLength < 0 || headLength > messageBytes.length - lengthBytes.length) {
            LOG.warn("- receive message with invalid head length [{}] on topic [{}]", headLength, topic);
            return;
        }
        byte[] headMessageBytes = new byte[headLength];
        System.arraycopy(messageBytes, lengthBytes.length, headMessageBytes, 0, headMessageBytes.length);
        String headMessageString = new String(headMessageBytes, "utf-8");

        // 得到tempMarkNotifyMessage
        MarkNotifyMessage tempMarkNotifyMessage = JSON.parseObject(headMessageString, MarkNotifyMessage.class);

        // 得到data数据
        byte[] dataBytes = new byte[messageBytes.length - lengthBytes.length - headMessageBytes.length];
        // The data is whatever follows the head. It is empty when the head fills the rest of the
        // payload.
        System.arraycopy(messageBytes, lengthBytes.length + headMessageBytes.length, dataBytes, 0, dataBytes.length);
        tempMarkNotifyMessage.setData(new String(dataBytes, "UTF-8"));

        // A second reply with the same id replaces the first one still waiting in the map.
        tempMarkNotifyMessageMap.put(tempMarkNotifyMessage.getId(), tempMarkNotifyMessage);
        LOG.debug("- receive message id is  [{}]", tempMarkNotifyMessage.getId());
    }

    /**
     * 获取临时队列
     * 
     * @return tempMarkNotifyMessageMap
     */
    public Map<String, MarkNotifyMessage> getTempMarkNotifyMessageMap() {
        // The caller gets the live map, not a copy. Removing an entry from it is how a reply is
        // consumed.
        return tempMarkNotifyMessageMap;
    }

}
