/*
 * Wraps a Kafka consumer configured from SystemConfigProperties, with fallback defaults. init must
 * run before listen, because it builds the consumer. listen subscribes to the given topics and
 * polls in a loop while the running flag stays true. Auto-commit is off, so offsets are stored
 * only when consumerSucceed calls commitSync.
 */
package com.talsaza.framework.middleware.kafka;

import com.talsaza.framework.configure.SystemConfigProperties;
import com.talsaza.framework.middleware.TalsazaMiddlewareConsumer;

import java.util.Arrays;
import java.util.Properties;

import javax.inject.Inject;

import org.apache.kafka.clients.consumer.Consumer;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KfConsumer implements TalsazaMiddlewareConsumer{

    private static final Logger logger = LoggerFactory.getLogger(KfConsumer.class);

    @Inject
    private SystemConfigProperties sysConfig = null;
    private Consumer<String, Object> consumer;
    /**
     * volatile lets a flag change made on another thread stop the polling loop.
     */
    private volatile boolean running;


    public void init() {
        running = true;
        Properties props = new Properties();
        props.put("bootstrap.servers", sysConfig.getProperty("bootstrap.servers",
                "172.31.196.232:9092,172.31.196.235:9092,172.31.196.249:9092"));
        props.put("group.id", sysConfig.getProperty("group.id", "test"));
        // With auto-commit off, uncommitted records are delivered again after a restart or
        // rebalance, until consumerSucceed commits them.
        props.put("enable.auto.commit", "false");
        props.put("key.deserializer", sysConfig.getProperty("key.deserializer", "org.apache.kafka.common.serialization.StringDeserializer"));
        props.put("value.deserializer", sysConfig.getProperty("value.deserializer",
                "org.apache.kafka.common.serialization.StringDeserializer"));
        consumer = new KafkaConsumer<String, Object>(props);
    }

    @Override
    public void listen(ConsumerRecords<String, Object> records, String... topics) {
        consumer.subscribe(Arrays.asList(topics));

        while (running) {
            // Each poll waits up to 200 ms. The loop condition is rechecked only after a poll
            // returns.
            records = consumer.poll(200);
            logger.info("从kafka获取消息，共{}条", records.count());
        }
    }

    @Override
    public void consumerSucceed() {
        consumer.commitSync();
        logger.info("消费成功，提交偏移量");
    }


    /**
     * Clears the flag so that listen leaves its loop once the current poll returns.
     */
    private void destroy() {
        logger.info("控制标志位置为false，中断消费端循环");
        running = false;
    }
    /**
     * @return the consumer
     */
    public Consumer<String, Object> getConsumer() {
        return consumer;
    }

    /**
     * @param consumer
     *            the consumer to set
     */
    public void setConsumer(Consumer<String, Object> consumer) {
        this.consumer = consumer;
    }

}
