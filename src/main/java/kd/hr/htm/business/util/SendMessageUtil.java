/*
 * Sends one message of the given key per quit bill to the given receivers.
 */
package kd.hr.htm.business.util;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.hr.htm.business.servicehelper.MessageServiceHelper;

/**
 * 离职单据消息发送工具
 */
public class SendMessageUtil {

    private SendMessageUtil() {
    }

    public static void sendMsg(DynamicObject[] quitApplyDys, List<Long> personIds, String messageKey) {
        for (DynamicObject quitApplyDy : quitApplyDys) {
            MessageInfo messageInfo = MessageServiceHelper.buildMessageInfo(quitApplyDy.getLong("id"), messageKey,
                null, quitApplyDy.getString("billno"), personIds);
            MessageServiceHelper.sendMessage(messageInfo);
        }
    }
}
