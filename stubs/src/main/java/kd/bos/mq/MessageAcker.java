/* Stand-in for the platform's MessageAcker: how a consumer confirms or refuses a message. */
package kd.bos.mq;

public interface MessageAcker {
}
