/* Stand-in for the platform's MessagePublisher: sends messages to one queue. */
package kd.bos.mq;

public interface MessagePublisher {

    void publish(Object message);

    void close();
}
