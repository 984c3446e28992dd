/*
 * Turns quit bills into person-change data: it fills each bill's change fields and its pre-change
 * roster rows, saves the bills, then builds one PerChgBizInfoNew per bill. Each PerChgBizInfoNew
 * collects history snapshots of the employee's current sub-table records, either modified or
 * invalidated. An extension plugin may adjust these. The attachments are then saved, and the ids
 * of failed bills are returned. saveHPFSEffectMessage runs the whole sequence, while setPerChgInfo
 * only builds the data and encodes it onto each bill. The steps must run in order, because each
 * reads what the previous one put into entityRecord and personParams; the entity-type map is built
 * once at class load and shared by every call.
 */
package kd.hr.htm.business.servicehelper;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.htm.business.domain.repository.QuitHandleRepository;
import kd.hr.htm.common.enums.YesNo;
import kd.sdk.hr.common.bean.PerChgBizInfoNew;
import kd.sdk.hr.hpfs.business.config.repository.DevParamConfigRepository;
import kd.sdk.hr.hpfs.business.mservice.helper.ChgRecordHelper;
import kd.sdk.hr.hpfs.business.perchg.executor.enums.ChgModeEnum;
import kd.sdk.hr.hpfs.business.perchg.executor.model.ChgRecordEntryDto;
import kd.sdk.hr.hpfs.business.service.impl.PerSaveSuccessService;
import kd.sdk.hr.hpfs.common.enums.PerChgStatusEnum;
import kd.sdk.hr.hpfs.utils.ChgRecordMsgUtils;
import kd.sdk.hr.hpfs.utils.HpfsSetSysAndEnddateUtils;
import kd.sdk.hr.hpfs.utils.PerChgNewBillUtils;
import kd.sdk.hr.hpfs.utils.PersonParamsBuilder;
import kd.sdk.hr.htm.perchg.IQuitChgExtendService;

/**
 * Holds only static members and keeps no per-call state, so all data passes through the bills and
 * the PerChgBizInfoNew objects handed between methods.
 */
public class HPFSTemplatePropertyHandler {

    private static final Log LOGGER = LogFactory.getLog(HPFSTemplatePropertyHandler.class);

    /**
     * Sub-tables whose current rows get a modified history copy in updateEmployeeAttach and are
     * later appended to personParams; hrpi_empnonentrel has no query of its own and is built from
     * hrpi_empentrel rows.
     */
    private static String[] PAGE_ARRAY = {"hrpi_empjobrel", "hrpi_baselocation", "hrpi_contrworkloc", "hrpi_workcalenrel", "hrpi_empcadre", "hrpi_empnonentrel"};

    /**
     * Sub-tables that are invalidated through createInvalidHisDy in expireCmpEmp rather than
     * modified, yet setPersonParams still appends their history to personParams as it does for
     * PAGE_ARRAY.
     */
    private static String[] PAGE_INVALID_ARRAY = {"hrpi_managingscope", "hrpi_cmpemp"};

    private static PerSaveSuccessService PER_SAVE_SUCCESS_SERVICE = new PerSaveSuccessService();

    /**
     * Entity type for every name in both arrays, filled once by the static block; setPersonParams
     * looks types up here, so a name missing from both arrays would give a collection with a null
     * type.
     */
    private static Map<String, MainEntityType> PAGE_MAP;

    static {
        // Capacity 16 leaves room for the eight keys of the two arrays without a resize.
        Map<String, MainEntityType> map = new HashMap<>(16);
        for (String page : PAGE_ARRAY) {
            //人员附表实体
            map.put(page, EntityMetadataCache.getDataEntityType(page));
        }
        for (String page : PAGE_INVALID_ARRAY) {
            //人员附表实体
            map.put(page, EntityMetadataCache.getDataEntityType(page));
        }
        // Assigned only after both loops finish, so the static field never holds a partly filled
        // map.
        PAGE_MAP = map;
    }

    /**
     * True only when the config row exists and its businessvalue text parses as "true", ignoring
     * case; a missing row or any other text gives false.
     */
    public static boolean isNewTemplate() {
        DynamicObject dy = DevParamConfigRepository.queryConfigByBusinessKey("htm_quit_hpfs_new");
        return dy != null && Boolean.parseBoolean(dy.getString("businessvalue"));
    }

    /**
     * Returns the ids of failed bills: those whose parameters failed to build, from
     * buildAttachInfo, plus those whose save failed, from savePersonInfo. savePersonInfo skips
     * bills with failed parameters, so no id is listed twice. Any exception thrown along the way
     * makes every bill id count as failed, including bills that were already saved.
     */
    public static List<Long> saveHPFSEffectMessage(DynamicObject[] bills) {
        LOGGER.info("HPFSTemplatePropertyHandler.saveHPFSEffectMessage start");
        List<Long> failBillIds;
        try {
            Arrays.stream(bills).forEach(bill -> {
                // 生效时间
                bill.set("b_ermanfile", bill.get("ermanfile"));
                bill.set("b_effectivedate", bill.get("quiteffectdate"));
                // Change modes per entry group: the p group is left unchanged, the e group is
                // modified and the d group, the roster rows, is invalidated.
                bill.set("bb_p_chgtype", ChgModeEnum.UNCHANGED.getChgMode());
                bill.set("bb_e_chgtype", ChgModeEnum.MODIFY.getChgMode());
                bill.set("bb_d_chgtype", ChgModeEnum.INVALID.getChgMode());
                // setBillProperty runs between the two utility calls, so its copied end date and
                // labor-relation status are already on the bill when setEntryFields runs.
                PerChgNewBillUtils.setEntryAndBillFields(bill);
                // 单据头字段格式转换
                setBillProperty(bill);
                // The roster rows and the in-progress status are set after the field conversion
                // and before the bills are saved, so the saved bills already show synresult as in
                // progress.
                PerChgNewBillUtils.setEntryFields(bill);
                //发生前花名册变更记录
                setBeforeDepEmpEntry(bill);
                //同步前置信息
                setSyncStatusBeforeExecute(bill);
            });
            //保存
            saveEntryFields(bills);

            //构建人员参数
            List<PerChgBizInfoNew> perChgBizInfoNews = personParamsBuilder(bills);

            // 构建人员信息
            failBillIds = buildAttachInfo(perChgBizInfoNews, bills);
            // 保存
            failBillIds.addAll(savePersonInfo(perChgBizInfoNews, bills));
            // Reached only when every step returned normally; the failure list can still be
            // non-empty here.
            LOGGER.info("HPFSTemplatePropertyHandler.saveHPFSEffectMessage end");
            return failBillIds;
        } catch (Exception exception) {
            LOGGER.error("HPFSTemplatePropertyHandler.saveHPFSEffectMessage error", exception);
            // The catch-all collects all bill ids in input order, even when only one bill caused
            // the exception.
            return Arrays.stream(bills).map(item -> item.getLong("id")).collect(Collectors.toList());
        }
    }

    /**
     * Appends history for both entity groups, PAGE_ARRAY first, to the same personParams data
     * list.
     */
    private static void setPersonParams(PerChgBizInfoNew perChgBizInfoNew){
        setPersonParams(perChgBizInfoNew,PAGE_ARRAY);
        setPersonParams(perChgBizInfoNew,PAGE_INVALID_ARRAY);
    }

    /**
     * Copies the contract end date into the e group's end date and the current labor-relation
     * status into the before value.
     */
    private static void setBillProperty(DynamicObject dy) {
        dy.set("bb_e_enddate", dy.get("contractenddate"));
        dy.set("beforelaborrelstatus", dy.get("alaborrelstatus"));
    }

    /**
     * Fills one entry_b_depemp row for each current position relation of the bill's employee. An
     * existing row is reused when its b_d_tid equals the relation's depemp id; otherwise a new row
     * is added. A zero employee id returns before any entry is touched. Two existing rows with the
     * same b_d_tid make toMap throw, and so does a duplicate depemp.id among the archive rows.
     */
    private static void setBeforeDepEmpEntry(DynamicObject mainBillDy) {
        LOGGER.info("HPFSTemplatePropertyHandler.setBeforeDepEmpEntry-start");
        // 获取花名册变更信息
        long employeeId = mainBillDy.getLong("employee.id");
        // getLong yields 0 for an unset reference, so this covers a bill with no employee.
        if (employeeId == 0) {
            LOGGER.info("HPFSTemplatePropertyHandler.setBeforeDepEmpEntry employeeId is null");
            return;
        }
        DynamicObjectCollection entryEntityDys = mainBillDy.getDynamicObjectCollection("entry_b_depemp");
        Map<Long, DynamicObject> entryMap = entryEntityDys.stream().collect(Collectors.toMap(item -> item.getLong("b_d_tid"), item -> item));
        //组织任职经历
        QFilter employeeFilter = new QFilter("employee", "=", employeeId);
        DynamicObject[] empPosDys = getEmployeeAttach(employeeFilter, "hrpi_empposorgrel");
        // With zero or one position the map stays empty, so setBeforeDepEmpValue gets a null
        // archive and leaves the org fields as copied from the position.
        Map<Long, DynamicObject> ermanfileMap = Maps.newHashMapWithExpectedSize(empPosDys.length);
        // 多条任职时按任职经历查询档案
        if (empPosDys.length > 1) {
            DynamicObject[] ermanfiles = getEmployeeAttach(employeeFilter, "hspm_ermanfile");
            ermanfileMap = Arrays.stream(ermanfiles).collect(Collectors.toMap(item -> item.getLong("depemp.id"), item -> item));
        }
        List<String> entryList = Collections.singletonList("entry_b_depemp");
        Map<String, List<String>> entryAndFieldMap = PerChgNewBillUtils.getEntryAndFieldMap(mainBillDy, entryList);
        // The field list of the roster entry decides which position fields getDepEmpFieldAndValue
        // copies into each row.
        List<String> fields = entryAndFieldMap.get("entry_b_depemp");
        for (DynamicObject empPosDy : empPosDys) {
            Long depempId = empPosDy.getLong("depemp.id");
            DynamicObject ermanfileDy = ermanfileMap.get(depempId);
            DynamicObject depEmpEntryEntityDy = entryMap.get(depempId);
            if (depEmpEntryEntityDy == null) {
                // A position with no matching row gets a fresh row appended to the bill's
                // collection.
                depEmpEntryEntityDy = entryEntityDys.addNew();
            }
            Map<String, Object> depEmpFieldAndValue = PerChgNewBillUtils.getDepEmpFieldAndValue(fields, empPosDy);
            // The copied position values come first, so setBeforeDepEmpValue can then override the
            // org, end date, status and change-type fields.
            depEmpFieldAndValue.forEach(depEmpEntryEntityDy::set);
            setBeforeDepEmpValue(depEmpEntryEntityDy, mainBillDy, ermanfileDy);
        }
        //主表默认值设置
        PerChgNewBillUtils.setMainBillTplField(mainBillDy, entryList, null);
        LOGGER.info("HPFSTemplatePropertyHandler.setBeforeDepEmpEntry-end");
    }

    // 发生前花名册变更记录
    private static void setBeforeDepEmpValue(DynamicObject entry, DynamicObject billDy, DynamicObject ermanfileDy) {
        // 行政组织 行政组织所属业务单元 人员集合
        if (ermanfileDy != null) {
            // Taken from the archive only when one matched this depemp id, which requires more
            // than one position relation.
            entry.set("b_d_org", ermanfileDy.get("org.id"));
            entry.set("b_d_affiliateadminorg", ermanfileDy.get("affiliateadminorg.id"));
            entry.set("b_d_empgroup", ermanfileDy.get("empgroup.id"));
        }
        // 角色结束时间
        entry.set("b_d_enddate", billDy.get("contractenddate"));
        // 任职状态
        entry.set("b_d_posstatus", null);
        // 变更类型
        entry.set("b_d_chgtype", ChgModeEnum.INVALID.getChgMode());
    }

    // 发送消息前，设置状态和人员同步相关参数
    private static void setSyncStatusBeforeExecute(DynamicObject bill) {
        // 同步人员结果
        bill.set("synresult", YesNo.PROCESS.getValue());
        // 同步人员状态
        ChgRecordMsgUtils.setStatusAndMsgByEnum(bill, PerChgStatusEnum.PROGRESS, true, null);
    }

    /**
     * Builds the parameters and the attachment history without saving anything, then encodes each
     * bill's PerChgBizInfoNew onto that bill; parameter failures are neither returned nor reported
     * to the caller.
     */
    public static void setPerChgInfo(DynamicObject[] bills) {
        //构建人员参数
        List<PerChgBizInfoNew> perChgBizInfoNews = personParamsBuilder(bills);
        // 构建人员信息
        buildAttachInfo(perChgBizInfoNews, bills);
        //建立索引
        Map<Long, PerChgBizInfoNew> perChgBizInfoNewMap = perChgBizInfoNews.stream()
                .collect(Collectors.toMap(PerChgBizInfoNew::getBillId, perChgBizInfoNew -> perChgBizInfoNew, (n, o) -> n));
        // 信息组装
        Arrays.stream(bills).forEach(bill -> {
            // The lookup by bill id pairs each bill with the info that personParamsBuilder created
            // for it.
            PerChgBizInfoNew perChgBizInfoNew = perChgBizInfoNewMap.get(bill.getLong("id"));
            if(perChgBizInfoNew!=null){
                setPersonParams(perChgBizInfoNew);
                PerChgNewBillUtils.encodePerChgInfo(perChgBizInfoNew, bill);
            }
        });
    }

    /**
     * Creates one PerChgBizInfoNew per bill, in bill order, holding the bill id, number, source,
     * action and effective date. A single builder call then validates and fills them all in place;
     * success and error text are read later through isSuccess and getErrMsg.
     */
    private static List<PerChgBizInfoNew> personParamsBuilder(DynamicObject[] bills) {
        // 构建人事参数
        PersonParamsBuilder builder = new PersonParamsBuilder();
        List<PerChgBizInfoNew> allPerList = new ArrayList<>();
        Arrays.stream(bills).forEach(bill -> {
            PerChgBizInfoNew perChgBizInfoNew = new PerChgBizInfoNew();
            perChgBizInfoNew.setBillId(bill.getLong("id"));
            perChgBizInfoNew.setBillNo(bill.getString("billno"));
            perChgBizInfoNew.setBillSource("htm_quitapplybasebill");
            perChgBizInfoNew.setChgActionId(bill.getLong("affaction.id"));
            perChgBizInfoNew.setEffectivedate(bill.getDate("quiteffectdate"));
            allPerList.add(perChgBizInfoNew);
        });
        // Works on the list in place, so the returned list is the same one the builder filled.
        builder.validParamsAndBuildParams(allPerList);
        return allPerList;
    }

    /**
     * Saves person attachments one bill at a time for the infos that built successfully. A bill is
     * marked failed when isSmallestSuccess returns false or the save throws. A thrown save sets
     * the bill's status to SYNC_PERSON_F and the loop goes on, so one bad bill does not stop the
     * others.
     */
    private static List<Long> savePersonInfo(List<PerChgBizInfoNew> perChgBizInfoNews, DynamicObject[] bills) {
        //设置人员对象所有历史档案的系统结束日期和结束日期
        HpfsSetSysAndEnddateUtils.setSysDateAndEnddate(perChgBizInfoNews);
        // 构建失败单据id
        List<Long> failBillIdList = new ArrayList<>();
        // 建立索引
        Map<Long, DynamicObject> billMap = Arrays.stream(bills).collect(Collectors.toMap(item -> item.getLong("id"), item -> item));
        for (PerChgBizInfoNew perChgBizInfoNew : perChgBizInfoNews) {
            // 构建人事参数失败
            if (!perChgBizInfoNew.isSuccess()) {
                LOGGER.error("perChgBizInfoNew error={}", perChgBizInfoNew.getErrMsg());
                continue;
            }
            //动态属性
            setPersonParams(perChgBizInfoNew);
            Long billId = perChgBizInfoNew.getBillId();
            DynamicObject billDy = billMap.get(billId);
            try {
                // Each call receives the full info list but only the current bill in the array.
                PerChgNewBillUtils.saveBatchPersonAttach(perChgBizInfoNews, new DynamicObject[]{billDy});
                if (!ChgRecordMsgUtils.isSmallestSuccess(billDy)) {
                    failBillIdList.add(billId);
                }
            } catch (Exception ex) {
                LOGGER.error("savePersonInfo error:", ex);
                ChgRecordMsgUtils.setStatusAndMsgByEnum(billDy, PerChgStatusEnum.SYNC_PERSON_F, false, perChgBizInfoNew);
                failBillIdList.add(billId);
            }
        }
        return failBillIdList;
    }

    private static void saveEntryFields(DynamicObject[] dys) {
        // Saves every bill in one batch, before any person data is built.
        QuitHandleRepository.getInstance().batchSave(dys);
    }

    /**
     * Splits the infos: failed ones go into the returned id list and successful ones into a map by
     * bill id. Only when at least one succeeded are the sub-table records loaded and the extension
     * plugin called. For example, with three bills where one fails, the list holds that one id and
     * the map holds two entries.
     */
    private static List<Long> buildAttachInfo(List<PerChgBizInfoNew> perChgBizInfoNews, DynamicObject[] bills) {
        // 单据id对应人事参数
        Map<Long, PerChgBizInfoNew> perChgBizInfoNewMap = Maps.newHashMapWithExpectedSize(perChgBizInfoNews.size());
        List<Long> failBillIdList = new ArrayList<>();
        // 建立索引
        for (PerChgBizInfoNew perChgBizInfoNew : perChgBizInfoNews) {
            Long billId = perChgBizInfoNew.getBillId();
            // 构建人事参数失败
            if (!perChgBizInfoNew.isSuccess()) {
                LOGGER.error("HPFSTemplatePropertyHandler.buildAttachInfo BUILD PARAM FAIL,{}", perChgBizInfoNew.getErrMsg());
                failBillIdList.add(billId);
                continue;
            }
            perChgBizInfoNewMap.put(billId, perChgBizInfoNew);
        }
        // 获取人员附属信息
        if (!perChgBizInfoNewMap.isEmpty()) {
            // The built-in attachment logic runs first, so the plugin sees and can change records
            // that are already filled.
            setCustomPersonParams(bills, perChgBizInfoNewMap);
            // callReplace hands the bills and the map of successful infos to the extension
            // service; the lambda's null return value is not used.
            HRPluginProxy<IQuitChgExtendService> hrPluginProxy = HRPlugInProxyFactory.create(null, IQuitChgExtendService.class,
                    "kd.sdk.hr.htm.perchg.IQuitChgExtendService", null);
            hrPluginProxy.callReplace(plugin -> {
                plugin.setCustomPersonParamsExtend(bills, perChgBizInfoNewMap);
                return null;
            });
        }
        return failBillIdList;
    }

    /**
     * For each named entity that has records, wraps their data objects in a collection typed from
     * PAGE_MAP and appends a map with the single key hisDyns to personParams data. For example,
     * two hrpi_empjobrel records add one map holding a two-element collection. An entity with no
     * records adds nothing, and each call appends again.
     */
    private static void setPersonParams(PerChgBizInfoNew perChgBizInfoNew,String[] entityNames) {
        List<Map<String, Object>> data = (List<Map<String, Object>>) perChgBizInfoNew.getPersonParams().get("data");
        Map<String, List<ChgRecordEntryDto>> entityRecordMap = perChgBizInfoNew.getEntityRecord();
        for (String entityName : entityNames) {
            List<ChgRecordEntryDto> chgRecordEntryList = entityRecordMap.get(entityName);
            if (chgRecordEntryList == null || chgRecordEntryList.isEmpty()) {
                continue;
            }
            Map<String, Object> map = Maps.newHashMapWithExpectedSize(chgRecordEntryList.size());
            MainEntityType dataEntityType = PAGE_MAP.get(entityName);
            DynamicObjectCollection dynamicObjects = new DynamicObjectCollection(dataEntityType, null);
            chgRecordEntryList.forEach(chgRecordEntry -> dynamicObjects.add(chgRecordEntry.getDataDy()));
            map.put("hisDyns", dynamicObjects);
            data.add(map);
        }
    }

    /**
     * Indexes the bills whose parameters were built, those in the map, by employee id and builds
     * one in filter for their employees. It then records the modified PAGE_ARRAY rows, invalidates
     * the cmpemp and managing-scope rows, and finally stamps last work dates on records already
     * held in entityRecord.
     */
    private static void setCustomPersonParams(DynamicObject[] bills, Map<Long, PerChgBizInfoNew> perChgBizInfoNewMap) {
        bills = Arrays.stream(bills).filter(bill -> perChgBizInfoNewMap.containsKey(bill.getLong("id")))
                .toArray(DynamicObject[]::new);
        // employeeId
        int size = bills.length;
        List<Long> employeeIds = Lists.newArrayListWithCapacity(size);
        Map<Long, DynamicObject> billMap = Maps.newHashMapWithExpectedSize(size);
        for (DynamicObject bill : bills) {
            Long employeeId = bill.getLong("employee.id");
            employeeIds.add(employeeId);
            // When two bills share an employee, the later bill replaces the earlier one in
            // billMap, so sub-table rows attach only to the later bill.
            billMap.put(employeeId, bill);
        }
        //过滤条件
        QFilter filter = new QFilter("employee", "in", employeeIds);
        for (String page : PAGE_ARRAY) {
            updateEmployeeAttach(filter, page, billMap, perChgBizInfoNewMap);
        }
        expireCmpEmp(filter, billMap, perChgBizInfoNewMap);
        //组织关系及任职经历最后工作日
        expireEmpposorgrel(bills, perChgBizInfoNewMap);
        //劳动关系最后工作日
        setLastWorkDay(bills, perChgBizInfoNewMap, "hrpi_empentrel");
        //档案最后工作日及依附信息
        setErmanfileInfo(bills, perChgBizInfoNewMap);
    }

    /**
     * Copies the bill's last work date onto the hrpi_emporgrelall records and then onto the
     * hrpi_empposorgrel records. The continue at the first check also skips the position records
     * when there are no org-relation records.
     */
    private static void expireEmpposorgrel(DynamicObject[] bills, Map<Long, PerChgBizInfoNew> perChgBizInfoNewMap) {
        for (DynamicObject bill : bills) {
            PerChgBizInfoNew perChgBizInfoNew = perChgBizInfoNewMap.get(bill.getLong("id"));
            List<ChgRecordEntryDto> emporgrelAllList =
                    perChgBizInfoNew.getEntityRecord().get("hrpi_emporgrelall");
            if (emporgrelAllList == null || emporgrelAllList.isEmpty()) {
                continue;
            }
            emporgrelAllList.forEach(item -> {
                DynamicObject dy = item.getDataDy();
                dy.set("lastworkdate", bill.get("lastworkdate"));
            });
            List<ChgRecordEntryDto> empposorgrelList =
                    perChgBizInfoNew.getEntityRecord().get("hrpi_empposorgrel");
            if (empposorgrelList == null || empposorgrelList.isEmpty()) {
                continue;
            }
            empposorgrelList.forEach(item -> {
                DynamicObject dy = item.getDataDy();
                dy.set("lastworkdate", bill.get("lastworkdate"));
            });
        }
    }

    /**
     * Copies the bill's last work date onto every record of the given entity held in the bill's
     * entityRecord; a bill with none is skipped.
     */
    private static void setLastWorkDay(DynamicObject[] bills, Map<Long, PerChgBizInfoNew> perChgBizInfoNewMap, String page) {
        for (DynamicObject bill : bills) {
            PerChgBizInfoNew perChgBizInfoNew = perChgBizInfoNewMap.get(bill.getLong("id"));
            List<ChgRecordEntryDto> recordList = perChgBizInfoNew.getEntityRecord().get(page);
            if (recordList == null || recordList.isEmpty()) {
                continue;
            }
            recordList.forEach(item -> {
                DynamicObject dy = item.getDataDy();
                dy.set("lastworkdate", bill.get("lastworkdate"));
            });
        }
    }

    /**
     * Stamps the last work date on every archive record. Dependency type, dependency and employee
     * group come from the bill's a-prefixed fields, but only for records whose filetype id equals
     * 1050.
     */
    private static void setErmanfileInfo(DynamicObject[] bills, Map<Long, PerChgBizInfoNew> perChgBizInfoNewMap) {
        for (DynamicObject bill : bills) {
            PerChgBizInfoNew perChgBizInfoNew = perChgBizInfoNewMap.get(bill.getLong("id"));
            List<ChgRecordEntryDto> recordList = perChgBizInfoNew.getEntityRecord().get("hrpi_ermanfile");
            if (recordList == null || recordList.isEmpty()) {
                continue;
            }
            recordList.forEach(item -> {
                DynamicObject dy = item.getDataDy();
                dy.set("lastworkdate", bill.get("lastworkdate"));
                if (dy.getLong("filetype.id") == 1050L) {
                    dy.set("dependencytype", bill.get("adependencytype"));
                    dy.set("dependency", bill.get("adependency"));
                    dy.set("empgroup", bill.get("aempgroup"));
                }
            });
        }
    }

    /**
     * For the current hrpi_cmpemp rows and then the hrpi_managingscope rows of the bills'
     * employees, builds closed history objects and records them in INVALID mode. Rows whose
     * employee has no bill in billMap are skipped.
     */
    private static void expireCmpEmp(QFilter filter, Map<Long, DynamicObject> billMap, Map<Long, PerChgBizInfoNew> perChgBizInfoNewMap) {
        DynamicObject[] cmpEmpArray = getEmployeeAttach(filter, "hrpi_cmpemp");
        for (DynamicObject cmpEmp : cmpEmpArray) {
            Long employee = cmpEmp.getLong("employee.id");
            DynamicObject bill = billMap.get(employee);
            if (bill != null) {
                PerChgBizInfoNew perChgBizInfoNew = perChgBizInfoNewMap.get(bill.getLong("id"));
                // 组装his对象
                DynamicObject hisCmpEmp = createInvalidHisDy(perChgBizInfoNew, bill, cmpEmp, "hrpi_cmpemp");
                // ids接口缓存信息
                ChgRecordHelper.updIdsRecord("hrpi_cmpemp", cmpEmp, hisCmpEmp, perChgBizInfoNew, ChgModeEnum.INVALID.getChgMode());
            }
        }
        DynamicObject[] managingScopeArray = getEmployeeAttach(filter, "hrpi_managingscope");
        for (DynamicObject managingScope : managingScopeArray) {
            Long employee = managingScope.getLong("employee.id");
            DynamicObject bill = billMap.get(employee);
            if (bill != null) {
                PerChgBizInfoNew perChgBizInfoNew = perChgBizInfoNewMap.get(bill.getLong("id"));
                // 组装his对象
                DynamicObject hisManagingScope = createInvalidHisDy(perChgBizInfoNew, bill, managingScope, "hrpi_managingscope");
                // ids接口缓存信息
                ChgRecordHelper.updIdsRecord("hrpi_managingscope", managingScope, hisManagingScope, perChgBizInfoNew, ChgModeEnum.INVALID.getChgMode());
            }
        }
    }

    /**
     * Takes the history object that getHisDyById returns for the current row and closes it. The
     * quit effective date becomes bsed and sysenddate, the contract end date becomes enddate, and
     * businessstatus becomes "2", whereas getEmployeeAttach only reads rows whose businessstatus
     * is "1".
     */
    private static DynamicObject createInvalidHisDy(
            PerChgBizInfoNew perChgBizInfoNew, DynamicObject bill, DynamicObject currentDy, String entityNumber) {
        DynamicObject newHisDy = ChgRecordHelper.getHisDyById(perChgBizInfoNew, currentDy, entityNumber);
        newHisDy.set("bsed", bill.get("quiteffectdate"));
        newHisDy.set("lastworkdate", bill.get("lastworkdate"));
        newHisDy.set("businessstatus", "2");
        newHisDy.set("sysenddate", bill.get("quiteffectdate"));
        newHisDy.set("enddate", bill.get("contractenddate"));
        return newHisDy;
    }

    /**
     * 更新员工附表数据
     */
    private static void updateEmployeeAttach(
            QFilter filter, String page, Map<Long, DynamicObject> billMap, Map<Long, PerChgBizInfoNew> perChgBizInfoNewMap) {
        // hrpi_empnonentrel has no rows of its own here: it reads the current hrpi_empentrel rows
        // and builds history under the hrpi_empnonentrel type.
        String queryPage = "hrpi_empnonentrel".equals(page) ? "hrpi_empentrel" : page;
        DynamicObject[] attachArray = getEmployeeAttach(filter, queryPage);
        if (attachArray.length < 1) {
            return;
        }
        for (DynamicObject attachDy : attachArray) {
            Long employee = attachDy.getLong("employee.id");
            DynamicObject dy = billMap.get(employee);
            if (dy == null) {
                continue;
            }
            PerChgBizInfoNew perChgBizInfoNew = perChgBizInfoNewMap.get(dy.getLong("id"));
            DynamicObject newHis = ChgRecordHelper.getHisDyById(perChgBizInfoNew, attachDy, page);
            // For the non-employment relation the boid is cleared and startdate is set to the quit
            // effective date. Enterprise, admin org, labor status and labor type come from the
            // bill and its employee.
            if ("hrpi_empnonentrel".equals(page)) {
                newHis.set("boid", null);
                newHis.set("lastworkdate", dy.get("lastworkdate"));
                newHis.set("enterprise", dy.get("employee.enterprise.id"));
                newHis.set("affiliateadminorg", dy.get("aaffiliateadminorg.id"));
                newHis.set("startdate", dy.get("quiteffectdate"));
                newHis.set("laborrelstatus", dy.get("alaborrelstatus"));
                newHis.set("laborreltype", dy.get("employee.laborreltype.id"));
            } else {
                newHis.set("enddate", dy.get("contractenddate"));
                // Checked first because not every sub-table in PAGE_ARRAY has a sysenddate
                // property.
                if (newHis.containsProperty("sysenddate")) {
                    newHis.set("sysenddate", dy.get("quiteffectdate"));
                }
            }
            // ids接口缓存信息
            ChgRecordHelper.updIdsRecord(page, attachDy, newHis, perChgBizInfoNewMap.get(dy.getLong("id")),
                    ChgModeEnum.MODIFY.getChgMode());
        }
    }

    /**
     * Requests every field of the entity through the hrpi person sync service. The rows must be
     * current, with datastatus, businessstatus and iscurrentversion all "1", and must also match
     * the caller's filter. The returned array is logged in full.
     */
    private static DynamicObject[] getEmployeeAttach(QFilter qFilter, String entityName) {
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(entityName);
        Set<String> field = dataEntityType.getAllFields().keySet();
        QFilter commonFilter = new QFilter("datastatus", "=", "1").and(new QFilter("businessstatus", "=", "1"))
                .and(new QFilter("iscurrentversion", "=", "1"));
        DynamicObject[] dyArray = (DynamicObject[]) HRMServiceHelper.invokeHRMPService("hrpi", "IHRPIPersonSyncService",
                "listFieldsFilterInfo", new Object[]{String.join(",", field), commonFilter.and(qFilter), entityName});
        LOGGER.info("HPFSTemplatePropertyHandler.getEmployeeAttach end,entityName:{},result:{}", entityName, dyArray);
        return dyArray;
    }

    /**
     * Returns businessvalue read as a boolean, and false when no config row exists; unlike
     * isNewTemplate it uses getBoolean instead of parsing text.
     */
    public static boolean queryConfigByBusinessKeyTest(String devConfigKey) {
        DynamicObject dynamicObject = DevParamConfigRepository.queryConfigByBusinessKey(devConfigKey);
        boolean isFail = false;
        if (dynamicObject != null) {
            isFail = dynamicObject.getBoolean("businessvalue");
        }
        return isFail;
    }

}
