/*
 * The start: plays the host platform for one quit. It seeds a quit bill and what it points at into
 * the stand-in store, then runs the module's own classes through submit, the scheduled effect run
 * and, playing the person-change app, the change result delivered to PerChgResultCallBack.
 */
package kd.hr.htm.example;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mq.MQFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.threads.ThreadPools;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.htm.business.domain.repository.QuitApplyHelper;
import kd.hr.htm.business.domain.repository.QuitFileInfoHelper;
import kd.hr.htm.business.domain.service.apply.IQuitApplyService;
import kd.hr.htm.business.domain.service.resignation.IEffectQuitService;
import kd.hr.htm.business.mq.PerChgResultCallBack;
import kd.hr.htm.common.constants.HpfsChgConstants;
import kd.hr.htm.common.enums.QuitStatusEnum;
import kd.hr.htm.common.enums.YesNo;

public class QuitFlowExample {

    public static void main(String[] args) {
        RequestContext.get().setCurrUserId(10001L);
        long billId = seedBill();

        IQuitApplyService.getInstance().commitQuitApply(
            new DynamicObject[] {QuitApplyHelper.getInstance().queryOne("", billId)});
        ThreadPools.awaitIdle();
        print("submitted", billId);

        IEffectQuitService.getInstance().excuteEffectQuit();
        print("effect run", billId);

        for (Object message : MQFactory.getPublished("hpfs_perchg_queue")) {
            JSONObject change = JSONObject.parseObject((String) message);
            if (change.getIntValue("operatetype") == 1020) {
                JSONObject bizInfo = change.getJSONObject("billdata").getJSONArray("bizInfoList").getJSONObject(0);
                JSONObject result = new JSONObject();
                result.put("billId", bizInfo.getLong("billId"));
                result.put("success", true);
                result.put("msgSynActionId", bizInfo.getLong("actionId"));
                result.put("recordId", 1L);
                JSONArray results = new JSONArray();
                results.add(result);
                new PerChgResultCallBack().onMessage(results.toJSONString(), "1", false, messageId -> { });
            }
        }
        print("change result", billId);
    }

    private static DynamicObject ref(String entity, Object... values) {
        DynamicObject dy = new DynamicObject(entity);
        for (int i = 0; i < values.length; i += 2) {
            dy.set((String) values[i], values[i + 1]);
        }
        return new HRBaseServiceHelper(entity).saveOne(dy);
    }

    private static long seedBill() {
        DynamicObject person = ref("hrpi_person", "name", "Lin Wei", "number", "E0001");
        DynamicObject employee = ref("hrpi_employee", "empnumber", "E0001", "person", person,
            "iscurrentversion", true);
        DynamicObject action = ref("hpfs_chgaction", "id", HpfsChgConstants.CHANGE_ACTION_ID_FORMAL,
            "name", "Quit", "isnewchgaction", false, "chgcategory", ref("hpfs_chgcategory", "name", "Leave"));
        DynamicObject bill = QuitApplyHelper.getInstance().generate();
        bill.set("billno", "QA-0001");
        bill.set("applytype", "1");
        bill.set("billstatus", "A");
        bill.set("auditstatus", "A");
        bill.set("quitstatus", "0");
        bill.set("isconfirmed", "1");
        bill.set("name", "Lin Wei");
        bill.set("person", person);
        bill.set("employee", employee);
        bill.set("affaction", action);
        bill.set("contractenddate", HRDateTimeUtils.addDay(HRDateTimeUtils.dateFormatDate(new Date()), -1L));
        bill.set("lastworkdate", bill.get("contractenddate"));
        bill.set("ahrbu", ref("haos_adminorghr", "name", "HR BU"));
        bill.set("aaffiliateadminorg", ref("haos_adminorghr", "name", "Sales"));
        bill.set("aempgroup", ref("hbss_empgroup", "name", "Staff"));
        QuitApplyHelper.getInstance().save(bill);
        return bill.getLong("id");
    }

    private static void print(String step, long billId) {
        DynamicObject bill = QuitApplyHelper.getInstance().queryOne("", billId);
        DynamicObject[] files = QuitFileInfoHelper.getInstance().query("",
            new QFilter[] {new QFilter("quitapply", "=", billId)});
        String quitStatus = Arrays.stream(QuitStatusEnum.values())
            .filter(status -> status.getStatus().equals(bill.getString("quitstatus"))).findFirst().get().name();
        String synResult = Arrays.stream(YesNo.values())
            .filter(result -> result.getValue().equals(bill.getString("synresult"))).map(Enum::name).findFirst().orElse("-");
        System.out.printf("%-14s billstatus=%s quitstatus=%s synresult=%s quitfile=%s%n", step,
            bill.getString("billstatus"), quitStatus, synResult,
            files.length == 0 ? "none" : "id " + files[0].getLong("id") + ", employee " + files[0].getLong("employee.id"));
    }
}
