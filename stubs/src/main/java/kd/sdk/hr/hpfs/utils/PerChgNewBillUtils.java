/* Stand-in for the platform's PerChgNewBillUtils: bill-side helpers of the new change template (roster entry fields, encoded info, saving the recorded history rows). */
package kd.sdk.hr.hpfs.utils;

import com.alibaba.fastjson.JSON;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sdk.hr.common.bean.PerChgBizInfoNew;
import kd.sdk.hr.hpfs.business.perchg.executor.model.ChgRecordEntryDto;
import kd.sdk.hr.hpfs.common.enums.PerChgStatusEnum;

public class PerChgNewBillUtils {

    private static final List<String> DEPEMP_FIELDS = Arrays.asList(
            "b_d_tid", "b_d_position", "b_d_job", "b_d_org", "b_d_company", "b_d_startdate");

    /** Nothing to fill here: the callers read no field the platform would set. */
    public static void setEntryAndBillFields(DynamicObject bill) {
    }

    /** Nothing to fill here: the callers read no field the platform would set. */
    public static void setEntryFields(DynamicObject bill) {
    }

    /** Nothing to fill here: the callers read no field the platform would set. */
    public static void setMainBillTplField(DynamicObject bill, List<String> entries, Object tplField) {
    }

    /** The b_d_* fields of each entry; only entry_b_depemp has any. */
    public static Map<String, List<String>> getEntryAndFieldMap(DynamicObject bill, List<String> entries) {
        Map<String, List<String>> result = new LinkedHashMap<>();
        for (String entry : entries) {
            result.put(entry, "entry_b_depemp".equals(entry) ? DEPEMP_FIELDS : Collections.<String>emptyList());
        }
        return result;
    }

    /** Each b_d_x from the row's x; b_d_tid from depemp.id. */
    public static Map<String, Object> getDepEmpFieldAndValue(List<String> fields, DynamicObject row) {
        Map<String, Object> result = new LinkedHashMap<>();
        for (String field : fields) {
            String name = field.substring("b_d_".length());
            result.put(field, "tid".equals(name) ? (Object) row.getLong("depemp.id") : row.get(name));
        }
        return result;
    }

    /** Stores the info as JSON in the bill's "perchginfo" (recorded rows as plain values, references as ids). */
    public static void encodePerChgInfo(PerChgBizInfoNew info, DynamicObject bill) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("billId", info.getBillId());
        map.put("billNo", info.getBillNo());
        map.put("billSource", info.getBillSource());
        map.put("chgActionId", info.getChgActionId());
        map.put("effectivedate", info.getEffectivedate());
        map.put("success", info.isSuccess());
        map.put("errMsg", info.getErrMsg());
        Map<String, Object> records = new LinkedHashMap<>();
        info.getEntityRecord().forEach((entity, list) -> records.put(entity,
                list.stream().map(PerChgNewBillUtils::plain).collect(Collectors.toList())));
        map.put("entityRecord", records);
        bill.set("perchginfo", JSON.toJSONString(map));
    }

    private static Map<String, Object> plain(ChgRecordEntryDto record) {
        Map<String, Object> data = new LinkedHashMap<>();
        record.getDataDy().getValues().forEach((key, value) ->
                data.put(key, value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value));
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("chgMode", record.getChgMode());
        result.put("data", data);
        return result;
    }

    /** Saves the recorded history rows of the given bills' successful infos and records status "200" for each bill. */
    public static void saveBatchPersonAttach(List<PerChgBizInfoNew> infos, DynamicObject[] bills) {
        for (DynamicObject bill : bills) {
            for (PerChgBizInfoNew info : infos) {
                if (!info.isSuccess() || info.getBillId() != bill.getLong("id")) {
                    continue;
                }
                info.getEntityRecord().forEach((entity, list) -> {
                    HRBaseServiceHelper helper = new HRBaseServiceHelper(entity);
                    list.forEach(record -> helper.saveOne(record.getDataDy()));
                });
                ChgRecordMsgUtils.setStatusAndMsgByEnum(bill, PerChgStatusEnum.SYNC_PERSON_S, true, info);
            }
        }
    }

    /** The bill's change record row when it holds "200", else null. */
    public static DynamicObject querySuccessBill(Long billId, Long actionId) {
        DynamicObject row = ChgRecordMsgUtils.record(billId);
        return row != null && ChgRecordMsgUtils.statuses(row).contains(PerChgStatusEnum.SYNC_PERSON_S.getCode()) ? row : null;
    }
}
