/*
 * Consumes the result message of a personnel change made for a quit application and records the
 * outcome on the quit-apply bill. The payload is parsed as a JSON array and only its first element
 * is read. The bill is loaded by that element's billId. If the result is an explicit failure, the
 * bill's synresult is set to NO. Otherwise the bill is passed to PerChgSuccessHelper, and for
 * formal or intern quit actions a quit-effective event is published. Any exception thrown after
 * the bill is loaded also sets synresult to NO. Once the bill is loaded, the message is
 * acknowledged on every path, so it is not delivered again.
 */
package kd.hr.htm.business.mq;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.hr.hbp.business.servicehelper.HRProducerServiceHelper;
import kd.hr.htm.business.domain.repository.CommonRepository;
import kd.hr.htm.business.domain.repository.QuitApplyHelper;
import kd.hr.htm.business.servicehelper.PerChgSuccessHelper;
import kd.hr.htm.common.constants.HpfsChgConstants;
import kd.hr.htm.common.enums.YesNo;

/**
 * 异动结果mq处理类
 */
public class PerChgResultCallBack implements MessageConsumer {
    private static final Log LOGGER = LogFactory.getLog(PerChgResultCallBack.class);
    private static final String SUCCESS = "success";
    private static final String MSGPUBNO = "MP20220117000055";
    private static final String RECORD_ID = "recordId";
    private static final String BILL_ID = "billId";
    private static final String MSGSYN_ACTIONID = "msgSynActionId";

    @Override
    public void onMessage(Object message, String messageId, boolean resend, MessageAcker acker) {
        LOGGER.info("###PerChgResultCallBack.onMessage, message:{}", JSONObject.toJSONString(message));
        // The message must be a String holding a JSON array. A cast or parse failure here happens
        // before the try block, so the bill is not marked as failed.
        JSONArray messageArray = (JSONArray) JSONObject.parse((String) message);
        JSONObject chgResult = (JSONObject) messageArray.get(0);
        // The bill is loaded outside the try block, so a failed lookup propagates out of
        // onMessage. A null bill would instead fail inside the try block, and again when the catch
        // block tries to update it.
        DynamicObject quitApplyDy =
            CommonRepository.queryDynamicObjectByPk("htm_quitapplybasebill", "",
                chgResult.getLong(BILL_ID));
        try {
            // 调用异动失败
            if (Boolean.FALSE.equals(chgResult.getBoolean(SUCCESS))) {
                quitApplyDy.set("synresult",YesNo.NO.getValue());
                QuitApplyHelper.getInstance().update(quitApplyDy);
                return;
            }
            // 调用异动成功
            PerChgSuccessHelper.handleSuccess(quitApplyDy);
            // 正式或实习离职异动时发送离职生效事件
            long affActionId = quitApplyDy.getLong("affaction.id");
            // The bill's change-action id is compared with the formal and intern constants. Any
            // other action finishes after handleSuccess without publishing an event.
            if (affActionId == HpfsChgConstants.CHANGE_ACTION_ID_FORMAL.longValue()
                || affActionId == HpfsChgConstants.CHANGE_ACTION_ID_INTERN.longValue()) {
                Map<String, Object> messageContent = getMessageContent(chgResult, quitApplyDy);
                // The bill id becomes the message number, and "null" is used if billId is absent.
                // The title joins the bill name and the action name with no separator.
                effectQuitProducer(String.valueOf(chgResult.get(BILL_ID)),
                    quitApplyDy.getString("name") + quitApplyDy.getString(
                        "affaction.name"), chgResult.getLong(MSGSYN_ACTIONID), messageContent);
            }
        } catch (Exception exception) {
            // 调用异动异常处理（含结果为成功的更新失败）
            LOGGER.error("###PerChgResultCallBack onMessage exception", exception);
            // This also runs when handleSuccess or publishing fails, so a bill whose success
            // handling already partly ran can still end up marked NO.
            quitApplyDy.set("synresult",YesNo.NO.getValue());
            QuitApplyHelper.getInstance().update(quitApplyDy);
        } finally {
            acker.ack(messageId);
        }
    }

    /**
     * 发布离职生效事件消息
     */
    private static void effectQuitProducer(String msgNumber, String msgTitle, Long actionId, Map<String, Object> content) {
        Map<String, Object> messageParams = new HashMap<>(8);
        messageParams.put("msgNumber", msgNumber);
        messageParams.put("msgPubNo", MSGPUBNO);
        messageParams.put("msgTitle", msgTitle);
        messageParams.put("actionId", actionId);
        // The sender is the user of the current request context.
        messageParams.put("senderId", RequestContext.get().getCurrUserId());
        messageParams.put("sendTime", new Date());
        // The content map is sent as a Base64 string of its serialized form, not as nested
        // entries.
        messageParams.put("params", SerializationUtils.serializeToBase64(content));
        LOGGER.info(String.format("PerChgResultCallBack------effectQuitProducer----messageParms:%s",
            JSONObject.toJSONString(messageParams)));
        HRProducerServiceHelper.publishAction(messageParams);
    }

    private static Map<String, Object> getMessageContent(JSONObject chgResult, DynamicObject quitApplyDy) {
        Map<String, Object> params = new HashMap<>();
        params.put("affactionId", quitApplyDy.getLong("affaction.id"));
        // If the change action has no category, this throws a NullPointerException, which
        // onMessage catches and records as a failed sync.
        params.put("chgcategoryId", quitApplyDy.getDynamicObject("affaction.chgcategory")
            .getLong("id"));
        // recordId is copied unchanged from the result message and may be null.
        params.put(RECORD_ID, chgResult.get(RECORD_ID));
        return params;
    }

}
