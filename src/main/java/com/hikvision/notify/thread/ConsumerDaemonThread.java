/*
 * Keeps MQTT topic subscriptions alive on one background thread. Callers register a topic and its
 * listener with putTopicFilter, which records them in topicFilter and queues the name in
 * topicQueue; run takes queued names in order and subscribes each on the current client, dropping
 * a name only after its subscribe succeeds. When the client is missing or disconnected, run asks
 * the connection for a client every 10 seconds and, once one is connected, requeues every
 * registered topic so all are subscribed again. A scheduled daemon timer notifies workAvailable
 * every 10 seconds while disconnected, and stopThread ends the loop, stops the timer and empties
 * the queue.
 */
package com.hikvision.notify.thread;

import com.hikvision.notify.connection.MqttMqConnection;
import com.hikvision.notify.exception.NotifyException;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.eclipse.paho.client.mqttv3.IMqttMessageListener;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 监听数据线程<br>
 */
public class ConsumerDaemonThread extends Thread {
    /**
     * 日志打印句柄 <br>
     */
    private static final Logger log = LoggerFactory.getLogger(ConsumerDaemonThread.class);

    /**
     * mqtt 连接类<br>
     */
    private MqttClient mqttClient;

    /**
     * Source of MQTT clients, asked once in the constructor and again by run whenever the held
     * client is null or disconnected.
     */
    private MqttMqConnection mqttMqConnection;

    /**
     * topic 集合 <br>
     */
    private ConcurrentLinkedQueue<String> topicQueue = new ConcurrentLinkedQueue<>();

    /**
     * topic 过滤器 <br>
     */
    private ConcurrentHashMap<String, IMqttMessageListener> topicFilter = new ConcurrentHashMap<>();

    /**
     * 线程运行状态 <br>
     */
    private volatile boolean isRunning = true;

    /**
     * Monitor notified by the timer while disconnected, by putTopicFilter after queuing a topic
     * and by stopThread; each notifyAll holds it, as the language requires.
     */
    private final Object workAvailable = new Object();

    /**
     * Single-thread timer whose thread is a daemon, so it cannot by itself keep the JVM running.
     */
    private ScheduledExecutorService service = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = Executors.defaultThreadFactory().newThread(r);
        thread.setDaemon(true);
        thread.setName("ConsumerDaemonThread-timer");
        return thread;
    });

    public ConsumerDaemonThread(MqttMqConnection mqttMqConnection) {
        this.mqttMqConnection = mqttMqConnection;
        this.mqttClient = mqttMqConnection.getMqttClient();
        // Starts after 10 seconds and repeats every 10 seconds until stopThread or the end of run
        // shuts the service down.
        service.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                if (log.isDebugEnabled()) {
                    log.debug("- ConsumerDaemonThread schedule process");
                }
                synchronized (workAvailable) {
                    if ((mqttClient == null) || (!mqttClient.isConnected())) {
                        if (log.isDebugEnabled()) {
                            log.debug("- ConsumerDaemonThread schedule process notifyAll");
                        }
                        workAvailable.notifyAll();
                    }
                }
            }
        }, 10, 10, TimeUnit.SECONDS);

        if (log.isDebugEnabled()) {
            log.debug("ConsumerDaemonThread schedule process start");
        }
    }

    @Override
    public void run() {
        // 进入循环等待:如果topicQueue为空或者mqttClient未连接成功，则表示当前未有数据需要监听，或者mqtt连接错误，则处于阻塞状态
        while (isRunning) {
            // When the connection is missing or dropped, fetch a client again. If a connected one is
            // returned, requeue every registered topic so each one is subscribed again on it.
            if ((this.mqttClient == null) || (!this.mqttClient.isConnected())) {
                if (isRunning) {
                    log.warn("- try connect Mqtt");
                    this.mqttClient = this.mqttMqConnection.getMqttClient();
                }
                if ((this.mqttClient == null) || (!this.mqttClient.isConnected())) {
                    try {
                        log.warn("- try restart Mqtt fail");
                        // While no connected client can be obtained, retry every 10 seconds.
                        Thread.sleep(10000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    continue;
                } else {
                    log.debug("- restart mqtt success");
                    // Names still waiting in topicQueue are added again here, so the queue can
                    // hold the same topic more than once.
                    for (Map.Entry<String, IMqttMessageListener> topicData : this.topicFilter.entrySet()) {
                        final String topicName = topicData.getKey();
                        log.debug("- start listener the topic [{}]", topicName);
                        this.topicQueue.add(topicName);
                    }
                }
                continue;
            }

            // An empty queue sleeps 10 seconds, so a topic added meanwhile can wait up to that
            // long before run subscribes it.
            if (this.topicQueue.size() <= 0) {
                try {
                    Thread.sleep(10000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                continue;
            }

            // peek rather than poll keeps the topic at the head until its subscribe succeeds; on
            // failure the next iteration retries the same name.
            final String topicName = this.topicQueue.peek();
            // Null when stopThread has drained the queue between the size check and the peek.
            if (topicName != null) {
                IMqttMessageListener messageListener = this.topicFilter.get(topicName);
                log.debug("- start listener the topic [{}]", topicName);
                if (startListener(topicName, messageListener)) {
                    // 订阅成功，队列移除运行成功的订阅
                    this.topicQueue.poll();
                }
            }

        }
        log.debug("- stop the thread ConsumerDaemonThread ");
        service.shutdown();
    }

    public void stopThread() {
        // run sees this flag only at the top of its loop, so a thread in one of its 10-second
        // sleeps finishes that sleep before exiting.
        isRunning = false;
        this.service.shutdown();
        log.debug("- stop Thread  ConsumerDaemonThread ");
        synchronized (workAvailable) {
            workAvailable.notifyAll();
        }
        // Emptying the queue means no pending topic is subscribed after stop; topicFilter keeps
        // its entries.
        while (this.topicQueue.size() > 0) {
            this.topicQueue.poll();
        }
    }

    /**
     * 添加Topic并执行对该topic的监听 <br>
     * 
     * @param topicName
     *            topic的名称 <br>
     * @param messageListener
     *            topic的监听事件 <br>
     * @throws NotifyException
     *             notify exception<br>
     */
    public void putTopicFilter(String topicName, IMqttMessageListener messageListener) throws NotifyException {
        if (topicName != null && messageListener != null) {
            log.debug("- start listener topic [{}]", topicName);
            // Subscribes at once when connected; the result is ignored because the topic is queued
            // anyway and run keeps retrying it until a subscribe succeeds.
            startListener(topicName, messageListener);
            this.topicFilter.put(topicName, messageListener);
            this.topicQueue.add(topicName);
            synchronized (workAvailable) {
                workAvailable.notifyAll();
            }
        } else {
            if (log.isDebugEnabled()) {
                log.debug("- the topicName or MessageListener is null");
            }
            // A null name or listener is rejected before any state changes.
            throw new NotifyException("the topicName or MessageListener is null");
        }
    }

    /**
     * 开始对topic的监听 <br>
     * 
     * @param topicName
     *            topic名称 <br>
     * @param messageListener
     *            topic的监听事件 <br>
     */
    public boolean startListener(String topicName, IMqttMessageListener messageListener) {
        // Returns true only when the client is non-null, connected, and subscribe returns without
        // an MqttException.
        boolean isSubscribe = false;
        try {
            if (mqttClient != null && mqttClient.isConnected()) {
                log.debug("- mqtt subscribe topic [{}]", topicName);
                mqttClient.subscribe(topicName, messageListener);
                isSubscribe = true;
            }
        } catch (MqttException e) {
            log.debug("- subscribe the topic error :[{}]", topicName);
            isSubscribe = false;
        }
        return isSubscribe;
    }
}
