/* Stand-in for the platform's MessageAcker: how a consumer confirms a message. */
package kd.bos.mq;

public interface MessageAcker {

    void ack(String messageId);
}
