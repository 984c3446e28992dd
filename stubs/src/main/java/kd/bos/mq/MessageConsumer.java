/* Stand-in for the platform's MessageConsumer: a queue listener the host calls with a message. */
package kd.bos.mq;

public interface MessageConsumer {

    void onMessage(Object message, String messageId, boolean resend, MessageAcker acker);
}
