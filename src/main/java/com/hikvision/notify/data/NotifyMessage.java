package com.hikvision.notify.data;

/**
 * 发送消息的接口
 *
 */
public interface NotifyMessage {

    /**获取消息体
     * @return data
     */
    String getData();
}
