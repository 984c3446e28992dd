/* Stand-in for the platform's PerChgBizInfoNew: one bill's person-change data (bill, action, effective date, result, parameters, recorded rows per entity). */
package kd.sdk.hr.common.bean;

import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.sdk.hr.hpfs.business.perchg.executor.model.ChgRecordEntryDto;

public class PerChgBizInfoNew {

    private Long billId;
    private String billNo;
    private String billSource;
    private Long chgActionId;
    private Date effectivedate;
    private boolean success;
    private String errMsg;
    private final Map<String, Object> personParams = new HashMap<>();
    private final Map<String, List<ChgRecordEntryDto>> entityRecord = new LinkedHashMap<>();

    public Long getBillId() {
        return billId;
    }

    public void setBillId(Long billId) {
        this.billId = billId;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public String getBillSource() {
        return billSource;
    }

    public void setBillSource(String billSource) {
        this.billSource = billSource;
    }

    public Long getChgActionId() {
        return chgActionId;
    }

    public void setChgActionId(Long chgActionId) {
        this.chgActionId = chgActionId;
    }

    public Date getEffectivedate() {
        return effectivedate;
    }

    public void setEffectivedate(Date effectivedate) {
        this.effectivedate = effectivedate;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getErrMsg() {
        return errMsg;
    }

    public void setErrMsg(String errMsg) {
        this.errMsg = errMsg;
    }

    /** Filled by PersonParamsBuilder with a "data" list. */
    public Map<String, Object> getPersonParams() {
        return personParams;
    }

    /** Entity name -> recorded rows, in recording order. */
    public Map<String, List<ChgRecordEntryDto>> getEntityRecord() {
        return entityRecord;
    }
}
