/* Stand-in for the platform's MessageCenterServiceHelper: keeps every message sent, for a host
   to read back (getSentMessages). */
package kd.bos.servicehelper.workflow;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.workflow.engine.msg.info.MessageInfo;

public final class MessageCenterServiceHelper {

    private static final List<MessageInfo> SENT = new CopyOnWriteArrayList<>();

    private static final AtomicLong NEXT_ID = new AtomicLong();

    private MessageCenterServiceHelper() {
    }

    public static Long sendMessage(MessageInfo message) {
        SENT.add(message);
        return NEXT_ID.incrementAndGet();
    }

    /** Host side: live list of the messages sent. */
    public static List<MessageInfo> getSentMessages() {
        return SENT;
    }
}
