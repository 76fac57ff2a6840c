/*
 * Contract for a message consumer that polls topics and commits offsets after successful
 * processing.
 */
package com.talsaza.framework.middleware;

import org.apache.kafka.clients.consumer.ConsumerRecords;

public interface TalsazaMiddlewareConsumer {
    void listen(ConsumerRecords<String, Object> records, String... topics);

    void consumerSucceed();

}
