/* Stand-in for the platform's MQFactory: publishers that keep every message per queue, so a host
   can read what was published (getPublished). */
package kd.bos.mq;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class MQFactory {

    private static final MQFactory FACTORY = new MQFactory();

    private static final Map<String, List<Object>> PUBLISHED = new ConcurrentHashMap<>();

    private MQFactory() {
    }

    public static MQFactory get() {
        return FACTORY;
    }

    public MessagePublisher createSimplePublisher(String region, String queue) {
        List<Object> messages = getPublished(queue);
        return new MessagePublisher() {
            @Override
            public void publish(Object message) {
                messages.add(message);
            }

            @Override
            public void close() {
            }
        };
    }

    /** Host side: the live list of messages published to the queue. */
    public static List<Object> getPublished(String queue) {
        return PUBLISHED.computeIfAbsent(queue, q -> new CopyOnWriteArrayList<>());
    }
}
