/*
 * Publishes messages to Kafka through a producer built in init from SystemConfigProperties, with
 * fallback defaults. send turns non-String messages into JSON with Gson and waits for the broker's
 * acknowledgement, reporting the outcome as a boolean. init must run before send, and destroy
 * closes the producer when the container shuts down.
 */
package com.talsaza.framework.middleware.kafka;

import com.talsaza.framework.configure.SystemConfigProperties;
import com.talsaza.framework.middleware.TalsazaMiddlewareProducer;
import com.google.gson.Gson;

import java.util.Properties;
import java.util.concurrent.Future;

import javax.annotation.PreDestroy;
import javax.inject.Inject;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.Producer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.clients.producer.RecordMetadata;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KfProducer implements TalsazaMiddlewareProducer {
    private static final Logger logger = LoggerFactory.getLogger(KfProducer.class);

    private Producer<String, Object> producer;
    @Inject
    private SystemConfigProperties sysConfig = null;

    @Inject
    private Gson gson;


    public void init() {
        Properties props = new Properties();
        props.put("bootstrap.servers", sysConfig.getProperty("bootstrap.servers",
                "172.31.196.232:9092,172.31.196.249:9092,172.31.196.235:9092"));
        // acks=all makes a send complete only after every in-sync replica has the record. retries
        // defaults to 0, so a failed send is not resent. A non-numeric retries or linger.ms value
        // makes Integer.valueOf throw, and init fails.
        props.put("acks", "all");
        props.put("retries", Integer.valueOf(sysConfig.getProperty("retries", "0")));
        props.put("linger.ms", Integer.valueOf(sysConfig.getProperty("linger.ms", "1")));
        props.put("key.serializer", sysConfig.getProperty("key.serializer",
                "org.apache.kafka.common.serialization.StringSerializer"));
        props.put("value.serializer", sysConfig.getProperty("value.serializer",
                "org.apache.kafka.common.serialization.StringSerializer"));

        producer = new KafkaProducer<String, Object>(props);
    }



    @Override
    public boolean send(String topic, Object message) {
        String msg = null;
        // Strings are sent unchanged; anything else becomes JSON. A null message is not a String,
        // so Gson turns it into the text "null".
        if (!(message instanceof String)) {
            msg = gson.toJson(message);
        } else {
            msg = (String) message;
        }
        // No key is given, so the producer's partitioner chooses the partition.
        ProducerRecord<String, Object> msgRcd = new ProducerRecord<String, Object>(topic, msg);
        try {
            Future<RecordMetadata> future = producer.send(msgRcd);
            // get() blocks until the broker acknowledges or the send fails. Any exception,
            // including interruption, is logged and returns false.
            RecordMetadata rm = future.get();
            logger.debug("partition={},offset={},topic={}", rm.partition(), rm.offset(), rm.topic());
        } catch (Exception e) {
            logger.warn("消息发送失败,内容:{}", msg, e);
            return false;
        }
        logger.info("消息发送成功,内容:{}", msg);
        return true;
    }

    /**
     * close() flushes buffered records before releasing the producer's resources.
     */
    @PreDestroy
    public void destroy() {
        producer.close();
    }

    /**
     * @return the producer
     */
    public Producer<String, Object> getProducer() {
        return producer;
    }

    /**
     * @param producer
     *            the producer to set
     */
    public void setProducer(Producer<String, Object> producer) {
        this.producer = producer;
    }
}
