/*
 * Tests the Kafka producer and consumer beans in a small Spring context. It checks that init reads
 * the broker list and group from configuration and that the producer sends strings as-is and other
 * objects as Gson JSON. It also checks that the consumer's listen loop keeps polling until the
 * context is destroyed and commits consumed offsets. The real clients created by init are closed
 * and replaced with Kafka's mock clients.
 */
package com.talsaza.framework.middleware.kafka;

import static org.junit.jupiter.api.Assertions.*;

import com.talsaza.framework.configure.ConfigureProperties;
import com.talsaza.framework.configure.GsonConfigure;
import com.google.gson.Gson;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.kafka.clients.Metadata;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.MockConsumer;
import org.apache.kafka.clients.consumer.OffsetResetStrategy;
import org.apache.kafka.clients.producer.MockProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.KafkaException;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.serialization.StringSerializer;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

class KafkaTest {
    static class Message {
        String text = "hi";
    }

    /**
     * Registers configuration, the framework Gson and both beans; init creates the clients, and
     * the consumer's destroy runs when the context closes.
     */
    private static AnnotationConfigApplicationContext context() {
        AnnotationConfigApplicationContext ctx = new AnnotationConfigApplicationContext();
        ctx.register(ConfigureProperties.class);
        ctx.registerBean(Gson.class, () -> new GsonConfigure().getGson());
        ctx.registerBean(KfProducer.class, bd -> bd.setInitMethodName("init"));
        ctx.registerBean(KfConsumer.class, bd -> {
            bd.setInitMethodName("init");
            bd.setDestroyMethodName("destroy");
        });
        ctx.refresh();
        return ctx;
    }

    /**
     * Reads a private field by reflection, looking only at fields declared on the object's own
     * class.
     */
    private static Object field(Object target, String name) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    private static String bootstrap(Object metadata) {
        return ((Metadata) metadata).fetch().nodes().stream().map(n -> n.host() + ":" + n.port()).collect(Collectors.joining(","));
    }

    @Test
    void initReadsBootstrapServersAndGroup() throws Exception {
        try (AnnotationConfigApplicationContext ctx = context()) {
            KfProducer producer = ctx.getBean(KfProducer.class);
            assertEquals("127.0.0.1:9", bootstrap(field(producer.getProducer(), "metadata")));
            producer.getProducer().close();
            KfConsumer consumer = ctx.getBean(KfConsumer.class);
            // The consumer's metadata sits on its inner delegate object, hence the nested lookup.
            assertEquals("127.0.0.1:9", bootstrap(field(field(consumer.getConsumer(), "delegate"), "metadata")));
            assertEquals("testGroup", consumer.getConsumer().groupMetadata().groupId());
            consumer.getConsumer().close();
        }
    }

    @Test
    void producerSendsStringsAndObjectsAsJson() {
        try (AnnotationConfigApplicationContext ctx = context()) {
            KfProducer producer = ctx.getBean(KfProducer.class);
            producer.getProducer().close();
            // An auto-completing mock whose value serializer writes toString bytes, so history
            // shows exactly what the producer passed on.
            MockProducer<String, Object> mock = new MockProducer<>(true, new StringSerializer(), (topic, data) -> data.toString().getBytes());
            producer.setProducer(mock);
            assertTrue(producer.send("topic", "text"));
            assertTrue(producer.send("topic", new Message()));
            assertEquals(Arrays.asList("text", "{\"text\":\"hi\"}"), mock.history().stream().map(ProducerRecord::value).collect(Collectors.toList()));
            // When the send fails, send returns false instead of throwing.
            mock.sendException = new KafkaException("broker down");
            assertFalse(producer.send("topic", "lost"));
        }
    }

    @Test
    void consumerPollsUntilDestroyAndCommits() throws Exception {
        AnnotationConfigApplicationContext ctx = context();
        KfConsumer consumer = ctx.getBean(KfConsumer.class);
        consumer.getConsumer().close();
        MockConsumer<String, Object> mock = new MockConsumer<>(OffsetResetStrategy.EARLIEST);
        consumer.setConsumer(mock);
        TopicPartition partition = new TopicPartition("topic", 0);
        // On the first poll: assign partition 0, set its beginning offset to 0 and add one record
        // at offset 0 for the listener.
        mock.schedulePollTask(() -> {
            mock.rebalance(Collections.singleton(partition));
            mock.updateBeginningOffsets(Collections.singletonMap(partition, 0L));
            mock.addRecord(new ConsumerRecord<>("topic", 0, 0L, "key", "value"));
        });
        // Counted down on the second poll, which proves the loop continued after handling the
        // record.
        CountDownLatch polledAgain = new CountDownLatch(1);
        mock.schedulePollTask(polledAgain::countDown);
        Thread listener = new Thread(() -> consumer.listen(null, "topic"));
        listener.start();
        assertTrue(polledAgain.await(5, TimeUnit.SECONDS));
        assertEquals(Collections.singleton("topic"), mock.subscription());
        // Commits the position after the consumed record, so the committed offset is 0 + 1 = 1.
        consumer.consumerSucceed();
        assertEquals(1L, mock.committed(Collections.singleton(partition)).get(partition).offset());
        // Closing the context runs destroy, which must end the listen loop within the join
        // timeout.
        ctx.close();
        listener.join(5000);
        assertFalse(listener.isAlive());
    }
}
