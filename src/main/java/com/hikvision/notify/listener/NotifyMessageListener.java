package com.hikvision.notify.listener;

import com.hikvision.notify.data.NotifyMessage;
import com.hikvision.notify.exception.NotifyException;

/**
 *
 * 接口:监听器。 实现此接口，实现消息接收的具体逻辑
 *
 */
public interface NotifyMessageListener {
    /**得到消息的具体逻辑
     * @param message 接收到的消息对象
     * @throws NotifyException 失败异常
     */
    void onMessage(NotifyMessage message) throws NotifyException;
}
