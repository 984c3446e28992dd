/*
 * Sends the person-change record of quit bills to the person-change service over MQ: one
 * PerChgParam holding one PerChgBizInfo per bill, published as JSON together with the operate
 * type (submit, modify, termination). The service reports back on the modify result queue.
 */
package kd.hr.htm.business.mq.sender;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.sdk.hr.hpfs.business.perchg.bizentity.PerChgBizInfo;
import kd.sdk.hr.hpfs.business.perchg.bizentity.PerChgParam;

/**
 * 离职单据异动记录发送
 */
public class PerChgSend {

    private static final Log LOGGER = LogFactory.getLog(PerChgSend.class);

    /**
     * Queue on the "hr" region the change records are published to.
     */
    private static final String HPFS_PERCHG_QUEUE = "hpfs_perchg_queue";

    /**
     * 异动修改结果回调队列（PerModifyResultCallBack）
     */
    private static final String HTM_PERMODIFY_RESULT_QUEUE = "htm_permodify_result_queue";

    /**
     * Only the static perChanged is used, so no instance is needed.
     */
    private PerChgSend() {
    }

    public static void perChanged(DynamicObject[] quitApplyDys, Integer operateType, String entity) {
        // Null or empty input returns before anything is built, so no message with an empty bill
        // list is published.
        if (quitApplyDys == null || quitApplyDys.length == 0) {
            return;
        }
        List<PerChgBizInfo> bizInfoList = new ArrayList<>(quitApplyDys.length);
        for (DynamicObject quitApply : quitApplyDys) {
            // The bill id is used both as the bill id and as the single row id under the entity
            // key of dataRow.
            Long quitApplyId = quitApply.getLong("id");
            PerChgBizInfo perChgBizInfo = new PerChgBizInfo();
            perChgBizInfo.setActionId(quitApply.getLong("affaction.id"));
            perChgBizInfo.setBillId(quitApplyId);
            perChgBizInfo.setBillNo(quitApply.getString("billno"));
            perChgBizInfo.setBillSource(entity);
            perChgBizInfo.setOldPersonId(quitApply.getLong("person.id"));
            perChgBizInfo.setOldEmployeeId(quitApply.getLong("employee.id"));
            perChgBizInfo.setOldComempId(quitApply.getLong("cmpemp.id"));
            perChgBizInfo.setOldDepempId(quitApply.getLong("depemp.id"));
            // 生效日期：合同到期日次日
            perChgBizInfo.setBsed(HRDateTimeUtils.addDay(quitApply.getDate("contractenddate"), 1L));
            Map<String, List<Long>> dataRow = new HashMap<>(1);
            // A mutable copy of the one-element list is stored, so the row list can still be
            // changed later.
            dataRow.put(entity, new ArrayList<>(Collections.singletonList(quitApplyId)));
            perChgBizInfo.setDataRow(dataRow);
            bizInfoList.add(perChgBizInfo);
        }
        PerChgParam perChgParam = new PerChgParam();
        perChgParam.setAppId("htm");
        // The user of the current request is sent as the operator of the change.
        perChgParam.setUserId(RequestContext.get().getCurrUserId());
        perChgParam.setBizInfoList(bizInfoList);
        // The change service reports its result on this queue rather than answering the publish
        // call.
        perChgParam.setResultCallBackQueue(HTM_PERMODIFY_RESULT_QUEUE);
        Map<String, Object> params = new HashMap<>(2);
        params.put("operatetype", operateType);
        params.put("billdata", perChgParam);
        // Serialised with fastjson as {"operatetype": ..., "billdata": {...}}, one message for all
        // bills of the call.
        String message = JSONObject.toJSONString(params);
        LOGGER.info("PerChgSend.perChanged send to perchg:{}", message);
        // A new publisher per call; the finally block closes it even when publish throws.
        MessagePublisher pub = MQFactory.get().createSimplePublisher("hr", HPFS_PERCHG_QUEUE);
        try {
            pub.publish(message);
        } finally {
            pub.close();
        }
    }
}
