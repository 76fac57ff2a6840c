/*
 * Contract for publishing a message to a topic and reporting success.
 */
package com.talsaza.framework.middleware;

public interface TalsazaMiddlewareProducer {
    public boolean send(String topic, Object message);
}
