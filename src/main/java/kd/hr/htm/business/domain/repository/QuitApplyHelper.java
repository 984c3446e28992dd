/*
 * Wraps reads and writes of quit application bills, mostly through a helper bound to the
 * htm_quitapplybasebill entity, with the batch save going through htm_quitapply instead. The
 * duplicate-check methods share one pattern: the New variants first resolve an employment file in
 * hspm_ermanfile to its employee ids, then search bills of those employees whose status marks them
 * as submitted or still pending, optionally leaving out the current bill by id. The older variants
 * do the same on the person field. The remaining methods are thin delegations for reading by
 * filter or id list, saving, updating, counting and creating empty records, plus a hook adding the
 * common fields a form plugin must load.
 */
package kd.hr.htm.business.domain.repository;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.htm.common.enums.QuitApplyTypeEnum;
import kd.hr.htm.common.enums.QuitStatusEnum;
import kd.sdk.annotation.SdkDeprecated;

/**
 * @description: 离职类单据公共辅助类，用于处理离职类单据公共方法
 */
public class QuitApplyHelper {
    /**
     * 离职申请基础单实体
     */
    private static final HRBaseServiceHelper BASE_SERVICE_HELPER = new HRBaseServiceHelper("htm_quitapplybasebill");
    /**
     * 离职申请单实体，应用于单据的保存
     */
    private static final HRBaseServiceHelper SERVICE_HELPER = new HRBaseServiceHelper("htm_quitapply");
    /**
     * Instance handed out by getInstance; the class has only static final fields, so this instance
     * carries no data of its own.
     */
    private static final QuitApplyHelper QUIT_APPLY_HELPER = new QuitApplyHelper();
    /**
     * Field list returned by every duplicate-check query below.
     */
    private static final String SELECT_FIELDS = "id,billno,person,ermanfile,personnumber,name,headsculpture,applytype,isviewflow,creator";

    @SdkDeprecated
    public static QuitApplyHelper getInstance() {
        return QUIT_APPLY_HELPER;
    }

    /**
     * 构建通用字段的获取列表
     *
     * @param args 事件参数
     */
    public void addCommonPropField(PreparePropertysEventArgs args) {
        // Appends to the event's own field key list, so these properties are loaded along with
        // whatever the form already requested.
        List<String> fieldKeys = args.getFieldKeys();
        fieldKeys.add("isconfirmed");
        fieldKeys.add("lastworkdate");
        fieldKeys.add("contractenddate");
        fieldKeys.add("quittype");
        fieldKeys.add("quitreason");
        fieldKeys.add("quitreasondetail");
        fieldKeys.add("whereabouts");
        fieldKeys.add("aphone");
        fieldKeys.add("aemail");
        fieldKeys.add("terminationreason");
        fieldKeys.add("terminator");
        fieldKeys.add("terminationtime");
        fieldKeys.add("terminationdetail");
        fieldKeys.add("aempgroup");
        fieldKeys.add("aaffiliateadminorg");
        fieldKeys.add("ahrbu");
        fieldKeys.add("adependency");
        fieldKeys.add("adependencytype");
    }

    /**
     * 获取已存在的离职申请
     * 
     * @ 状态为单据已提交（单据状态为B，D）
     * @ 状态为审批中（单据状态为C，且离职状态为PENDING）
     * @ 非当前申请单对应人员的申请
     * @param personId 人员
     * @return DynamicObject
     */
    @Deprecated
    public DynamicObject getExistBill(Long personId, Long quitApplyId) {
        // Matches another bill of the same person that is in billstatus D or B, or in C while
        // quitstatus is PENDING; excluding quitApplyId lets the current bill be checked without
        // finding itself. The status condition is attached to personFilter rather than passed as
        // its own array element.
        QFilter personFilter = new QFilter("person", "=", personId);
        QFilter quitApplyFilter = new QFilter("id", "!=", quitApplyId);
        QFilter qFilter = new QFilter("billstatus", "=", "C")
            .and(new QFilter("quitstatus", "=", QuitStatusEnum.PENDING.getStatus()));
        personFilter.and(new QFilter("billstatus", "in", new String[] {"D", "B"}).or(qFilter));
        return BASE_SERVICE_HELPER.queryOne(SELECT_FIELDS, new QFilter[] {personFilter, quitApplyFilter});
    }

    /**
     * 根据任职经历id获取任职id，进而获取已存在的离职申请
     *
     * @param ermanfileId
     * @param quitApplyId
     * @return
     */
    public DynamicObject getExistBillNew(Long ermanfileId, Long quitApplyId) {
        // Resolves the employment file to its employee; if no file row comes back there is nothing
        // to match and null is returned, the same as when no bill is found.
        DynamicObject[] dynamicObjects =
            CommonRepository.queryDynamicObjectByPks("hspm_ermanfile", "employee", ermanfileId);
        if (HRArrayUtils.isEmpty(dynamicObjects)) {
            return null;
        }
        List<Long> employeeList =
            Arrays.stream(dynamicObjects).map(dy -> dy.getLong("employee.id")).collect(Collectors.toList());

        // Same status rule as getExistBill, but keyed on employee, so bills made under other
        // employment files of the same employee also count; e.g. with bills in B, C/PENDING and C
        // with another quitstatus, only the first two match.
        QFilter employeeFilter = new QFilter("employee", "in", employeeList);
        QFilter quitApplyFilter = new QFilter("id", "!=", quitApplyId);
        QFilter qFilter = new QFilter("billstatus", "=", "C")
            .and(new QFilter("quitstatus", "=", QuitStatusEnum.PENDING.getStatus()));
        employeeFilter.and(new QFilter("billstatus", "in", new String[] {"D", "B"}).or(qFilter));
        return BASE_SERVICE_HELPER.queryOne(SELECT_FIELDS, new QFilter[] {employeeFilter, quitApplyFilter});
    }

    /**
     * 获取已存在的离职申请
     *
     * @ 状态为单据已提交（单据状态为B，D）
     * @ 状态为审批中（单据状态为C，且离职状态为PENDING）
     * @param ermanfileList 任职经历
     * @return DynamicObject[]
     */
    public DynamicObject[] getExistBillsNew(List<Long> ermanfileList) {
        // Batch form without any bill exclusion; an empty lookup returns an empty array rather
        // than null, so callers can iterate without a null check.
        DynamicObject[] dynamicObjects =
            CommonRepository.queryDynamicObjectByPks("hspm_ermanfile", "employee", ermanfileList.toArray());
        if (HRArrayUtils.isEmpty(dynamicObjects)) {
            return new DynamicObject[0];
        }
        List<Long> employeeList =
            Arrays.stream(dynamicObjects).map(dy -> dy.getLong("employee.id")).collect(Collectors.toList());
        // 查询已提交，审批中单据
        QFilter employeeFilter = new QFilter("employee", "in", employeeList);
        QFilter qFilter = new QFilter("billstatus", "=", "C")
            .and(new QFilter("quitstatus", "=", QuitStatusEnum.PENDING.getStatus()));
        QFilter billFilter = new QFilter("billstatus", "in", new String[] {"D", "B"}).or(qFilter);
        // Returns every matching bill for all the employees at once, not just the first.
        return BASE_SERVICE_HELPER.query(SELECT_FIELDS, new QFilter[] {employeeFilter, billFilter});
    }

    /**
     * 获取已存在的离职申请
     *
     * @ 状态为单据已提交（单据状态为B，D）
     * @ 状态为审批中（单据状态为C，且离职状态为PENDING）
     * @param personIdList 人员
     * @return DynamicObject[]
     */
    @Deprecated
    public DynamicObject[] getExistBills(List<Long> personIdList) {
        // 查询已提交，审批中单据
        QFilter personFilter = new QFilter("person", "in", personIdList);
        // Same status rule as getExistBillsNew, applied on the person field instead of employee.
        QFilter qFilter = new QFilter("billstatus", "=", "C")
            .and(new QFilter("quitstatus", "=", QuitStatusEnum.PENDING.getStatus()));
        QFilter billFilter = new QFilter("billstatus", "in", new String[] {"D", "B"}).or(qFilter);
        return BASE_SERVICE_HELPER.query(SELECT_FIELDS, new QFilter[] {personFilter, billFilter});
    }

    /**
     * 获取已存在的离职申请
     *
     * @ 非当前申请单对应人员的申请
     * @param personId 人员
     * @return DynamicObject
     */
    @Deprecated
    public DynamicObject getEmpBill(Long personId, Long quitApplyId) {
        QFilter personFilter = new QFilter("person", "=", personId);
        QFilter quitApplyFilter = new QFilter("id", "!=", quitApplyId);
        // Restricts to applications of the EMP apply type and ignores bills in billstatus E or F;
        // unlike getExistBill there is no quitstatus condition here.
        QFilter applyTypeFilter = new QFilter("applytype", "=", QuitApplyTypeEnum.EMP.getName());
        List<String> statusList = new ArrayList<>();
        statusList.add("E");
        statusList.add("F");
        QFilter billStatusFilter = new QFilter("billstatus", "not in", statusList);
        personFilter.and(billStatusFilter);
        return BASE_SERVICE_HELPER.queryOne(SELECT_FIELDS,
            new QFilter[] {personFilter, quitApplyFilter, applyTypeFilter});
    }

    /**
     * 获取已存在的离职申请
     *
     * @ 非当前申请单对应人员的申请
     * @param ermanfileId 任职经历
     * @return DynamicObject
     */
    public DynamicObject getEmpBillNew(Long ermanfileId, Long quitApplyId) {
        DynamicObject[] dynamicObjects =
            CommonRepository.queryDynamicObjectByPks("hspm_ermanfile", "employee", ermanfileId);
        if (HRArrayUtils.isEmpty(dynamicObjects)) {
            return null;
        }
        List<Long> employeeList =
            Arrays.stream(dynamicObjects).map(dy -> dy.getLong("employee.id")).collect(Collectors.toList());
        QFilter employeeFilter = new QFilter("employee", "in", employeeList);
        QFilter quitApplyFilter = new QFilter("id", "!=", quitApplyId);
        // Compared with getEmpBill, this adds quitstatus = PENDING, so an EMP bill outside E and F
        // counts only while its quit status is still pending.
        QFilter applyTypeFilter = new QFilter("applytype", "=", QuitApplyTypeEnum.EMP.getName());
        List<String> statusList = new ArrayList<>();
        statusList.add("E");
        statusList.add("F");
        QFilter quitStatusFilter = new QFilter("quitstatus", "=", QuitStatusEnum.PENDING.getStatus());
        employeeFilter.and(new QFilter("billstatus", "not in", statusList));
        return BASE_SERVICE_HELPER.queryOne(SELECT_FIELDS,
            new QFilter[] {employeeFilter, quitApplyFilter, applyTypeFilter, quitStatusFilter});
    }

    @SdkDeprecated
    public DynamicObject queryOne(String fields, Long id) {
        return BASE_SERVICE_HELPER.queryOne(fields, id);
    }

    public DynamicObject[] query(String fields, QFilter[] qFilters) {
        return BASE_SERVICE_HELPER.query(fields, qFilters);
    }

    public DynamicObject[] queryWithOrder(String fields, QFilter[] qFilters, String orderBy) {
        return BASE_SERVICE_HELPER.query(fields, qFilters, orderBy);
    }

    /**
     * 按申请类型对应的实体查询
     *
     * @param fields 字段
     * @param qFilters 查询条件
     * @param type 类型
     * @return 离职单据集合
     */
    public DynamicObject[] queryOfApply(String fields, QFilter[] qFilters, String type) {
        // type must be a key of QuitApplyTypeEnum.LOOKUP_MAP, since the entry is used directly;
        // its value names the entity queried, and a new helper is built on every call instead of
        // reusing the static ones.
        return new HRBaseServiceHelper(QuitApplyTypeEnum.LOOKUP_MAP.get(type).getValue())
            .query(fields, qFilters);
    }

    /**
     * 通过主键id查询
     *
     * @param fields 字段
     * @param ids 主键id
     * @param type 类型
     * @return 离职单据集合
     */
    public DynamicObject[] queryOfApply(String fields, List<Long> ids, String type) {
        // Builds a single id "in" filter and queries the entity chosen by type through the
        // filter-based overload.
        QFilter idFilter = new QFilter("id", "in", ids);
        QFilter[] qFilters = new QFilter[] {idFilter};
        return this.queryOfApply(fields, qFilters, type);
    }

    /**
     * 通过主键id查询
     *
     * @param fields 字段
     * @param ids 主键id
     * @return 离职单据集合
     */
    public DynamicObject[] query(String fields, List<Long> ids) {
        // Same id filter as above, but always against the base bill entity.
        QFilter idFilter = new QFilter("id", "in", ids);
        QFilter[] qFilters = new QFilter[] {idFilter};
        return this.query(fields, qFilters);
    }

    public void update(DynamicObject dy) {
        BASE_SERVICE_HELPER.updateOne(dy);
    }

    public void update(DynamicObject[] dys) {
        BASE_SERVICE_HELPER.updateDatas(dys);
    }

    public void save(DynamicObject dy) {
        BASE_SERVICE_HELPER.saveOne(dy);
    }

    /**
     * Unlike the single-object save, the array save goes through the htm_quitapply helper, not the
     * base bill entity.
     */
    public void save(DynamicObject[] dys) {
        SERVICE_HELPER.save(dys);
    }

    /**
     * The new empty object belongs to the htm_quitapplybasebill entity, the same one the query
     * methods read.
     */
    public DynamicObject generate() {
        return BASE_SERVICE_HELPER.generateEmptyDynamicObject();
    }

    /**
     * 根据查询参数返回申请数量
     * 
     * @param qFilters 查询参数
     * @return 申请数量
     */
    public int count(QFilter[] qFilters) {
        // Counts on the same entity that BASE_SERVICE_HELPER is bound to, with the name passed
        // explicitly to the helper's count.
        return BASE_SERVICE_HELPER.count("htm_quitapplybasebill", qFilters);
    }
}
