/*
 * Consumer of the post-modify change queue that only logs each received message. It does not
 * acknowledge the message through the acker or change any data.
 */
package kd.hr.htm.business.mq.consumer;

import java.text.MessageFormat;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;

/**
 * 异动修改后处理mq
 */
public class PerModifyResultCallBack implements MessageConsumer {
    private static final Log LOGGER = LogFactory.getLog(PerModifyResultCallBack.class);

    /**
     * 异动修改消息处理回调
     */
    @Deprecated
    @Override
    public void onMessage(Object message, String messageId, boolean resend, MessageAcker acker) {
        LOGGER.info(MessageFormat.format("message is {0}", message));
    }
}
