/*
 * Builds the platform message of a quit bill and hands it to the message center: the message key
 * names the template (tag and type), the bill is the business data, the receivers are user ids.
 */
package kd.hr.htm.business.servicehelper;

import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;

/**
 * 离职消息服务
 */
public class MessageServiceHelper {

    private static final Log LOGGER = LogFactory.getLog(MessageServiceHelper.class);

    private static final String QUIT_APPLY_ENTITY = "htm_quitapply";

    private MessageServiceHelper() {
    }

    /**
     * @param pkId 单据id
     * @param key 消息标识
     * @param params 消息参数，可为空
     * @param billNo 单据编号
     * @param receivers 接收人，可为空
     */
    public static MessageInfo buildMessageInfo(Long pkId, String key, Map<String, Object> params, String billNo,
        List<Long> receivers) {
        MessageInfo messageInfo = new MessageInfo();
        messageInfo.setTag(key);
        messageInfo.setType(key);
        messageInfo.setTitle(billNo);
        messageInfo.setEntityNumber(QUIT_APPLY_ENTITY);
        messageInfo.setBizDataId(pkId);
        messageInfo.setParams(params);
        messageInfo.setUserIds(receivers);
        messageInfo.setSenderId(RequestContext.get().getCurrUserId());
        return messageInfo;
    }

    public static void sendMessage(MessageInfo messageInfo) {
        LOGGER.info("MessageServiceHelper.sendMessage tag:{}, bill:{}", messageInfo.getTag(),
            messageInfo.getBizDataId());
        MessageCenterServiceHelper.sendMessage(messageInfo);
    }
}
