/*
 * Imports staged quit file records during data initialization. Both validate and save run
 * employeeUniqueVal. It matches each staged row to an employee by number and quit date, then
 * records a success or error message per row in the init output. save then drops records whose
 * source row failed, writes the matched employee boid onto each remaining record, fills default
 * and creation fields, and saves the batch. Rows are matched through a key made of the number
 * followed by the formatted contract end date, and the same key format is used on every path.
 */
package kd.hr.htm.business.init;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.init.AbstractInitDomainDataService;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.init.InitOutMessage;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.htm.business.domain.repository.QuitFileInfoHelper;
import kd.hr.htm.common.constants.PreSetDataValueConstants;

public class QuitFileInitDataService extends AbstractInitDomainDataService {
    /**
     * Select list for the existing-quit-file lookup in getQuitFileByEmployee.
     */
    private static final String QUITFILE_SELECT_FIELDS = "employee.empnumber";
    /**
     * Property read from each employee status result to get the labor relation status period id.
     */
    private static final String LAB_REL_STATUS_PRD_ID = "labrelstatusprd.id";

    @Override
    public void validate() {
        this.employeeUniqueVal();
    }

    @Override
    public void save() {
        Map<String, Object> quitFileInfoMap = this.getInfoWithDynamicObject();
        // data holds the quit file records; idmapping maps each record id to the set of staged row
        // ids it came from.
        List<DynamicObject> quitFileList = (List<DynamicObject>) quitFileInfoMap.get("data");
        Map<Long, HashSet<Long>> idMappingMap = (Map) quitFileInfoMap.get("idmapping");
        this.employeeUniqueVal();
        this.removeUnpassedData(quitFileList, idMappingMap);
        this.setEmployeeByNumber(quitFileList);
        this.setInitDefalutValue(quitFileList);
        this.setCreateInfo(quitFileList);
        QuitFileInfoHelper.getInstance()
            .save(quitFileList.toArray(new DynamicObject[quitFileList.size()]));
    }

    /**
     * 设置一些创建人、创建时间等信息
     */
    private void setCreateInfo(List<DynamicObject> quitFileList) {
        // The same current user is written as creator and modifier, but the two new Date calls can
        // differ by a few milliseconds.
        quitFileList.stream().forEach(quitfile -> {
            Long userId = RequestContext.get().getCurrUserId();
            quitfile.set("creator", userId);
            quitfile.set("createtime", new Date());
            quitfile.set("modifier", userId);
            quitfile.set("modifytime", new Date());
        });
    }

    /**
     * Checks each staged row in a fixed order, and the first failure becomes the row's error. The
     * order is: an employee matched, no other row in the batch resolved to the same employee, the
     * employee is in the required labor relation stage, and the employee has no existing quit
     * file. A row that passes all four gets an empty success message.
     */
    private void employeeUniqueVal() {
        Map<String, Object> initExcelMapInfo = this.getInfoWithMap();
        List<Map<String, Object>> dyList = (List<Map<String, Object>>) initExcelMapInfo.get("data");
        List<String> numberList = new ArrayList<>(dyList.size());
        // 构造number+离职日期时间戳的Map
        HashMap<String, Date> numberContractenddateMap = new HashMap<>();
        // 构造number+离职日期时间戳的数组,用于构建一个number对应多个离职时间戳的关系
        HashMap<String, ArrayList<String>> numberContractenddatesMap = new HashMap<>();
        dyList.stream().forEach(midTableMap -> {
            // 遍历Excel中的数据
            String number = (String) midTableMap.get("number");
            numberList.add(number);
            Date contractenddate = (Date) midTableMap.get("contractenddate");
            // Key is the number followed by the formatted date, for example E001 plus its date
            // text. Rows sharing both collapse to one entry here but still add two dates to the
            // list below.
            numberContractenddateMap.put(number + HRDateTimeUtils.format(contractenddate), contractenddate);
            ArrayList<String> dateTimesList = numberContractenddatesMap.computeIfAbsent(number, s -> new ArrayList<>(16));
            dateTimesList.add(HRDateTimeUtils.format(contractenddate));
        });
        // 通过Excel中的number获取系统中存在的人员
        Map<String, Long> employeeIdMap = getEmployeeByNumbers(numberList, numberContractenddateMap,
            numberContractenddatesMap);
        // Groups the matched boids by value. A group of size two means two different
        // number-plus-date keys resolved to the same employee record, for example one number
        // imported with two dates that both fall inside one record's start and end range.
        Map<Long, List<Long>> employeeMap = employeeIdMap.values().stream().collect(
            Collectors.groupingBy(Long::valueOf));
        List<Long> employeeIdList = new ArrayList<>(employeeIdMap.values());

        // 数据过程性校验
        Map<String, Tuple<Boolean, String>> employeeValMap = this.employeeValidate(employeeIdMap);
        List<Long> existQuitFileEmployeeIds = this.getQuitFileByEmployee(employeeIdList);

        dyList.stream().forEach(midTableMap -> {
            Long id = (Long) midTableMap.get("id");
            // Rebuilds the same key used in getEmployeeByNumbers so the lookup matches.
            String number = midTableMap.get("number") + HRDateTimeUtils.format((Date) midTableMap.get("contractenddate"));
            Long employeeId = employeeIdMap.get(number);
            // No employee with this number has a start and end range covering this row's date, or
            // the number was not found at all.
            if (employeeIdMap.get(number) == null) {
                this.getInitOutParam().addErrorMsg(id,
                    ResManager.loadKDString("该离职人员不存在。", "QuitFileInitDataService_0", "hr-htm-business"));
                return;
            }

            if(employeeMap.get(employeeId).size()>1){
                this.getInitOutParam().addErrorMsg(id,
                        ResManager.loadKDString("当前批次内该人员出现多行数据匹配同一段用工终止记录，请核对数据。", "QuitFileInitDataService_4", "hr-htm-business"));
                return;
            }

            // employeeValidate fills an entry for every matched key, and an absent entry is
            // treated as a pass.
            Tuple<Boolean, String> employeeVal = employeeValMap.get(number);
            if (employeeVal != null && !employeeVal.item1) {
                this.getInitOutParam().addErrorMsg(id, employeeVal.item2);
                return;
            }
            if (existQuitFileEmployeeIds.contains(employeeId)) {
                this.getInitOutParam().addErrorMsg(id,
                    ResManager.loadKDString("已存在该离职人员的离职信息，不允许重复导入。", "QuitFileInitDataService_1", "hr-htm-business"));
                return;
            }
            this.getInitOutParam().addSuccessMsg(id, "", "");
        });
    }

    /**
     * Expects every record id to be present in the mapping with a non-empty set, because only the
     * first staged row id is read and findFirst().get() is called on it. A record is removed only
     * when that row has a failure message, so records without any message are kept.
     */
    private void removeUnpassedData(List<DynamicObject> quitFileDyList, Map<Long, HashSet<Long>> idMapping) {
        Map<Long, InitOutMessage> initOutMsgMap = this.getInitOutParam().getData();
        Iterator<DynamicObject> iterator = quitFileDyList.iterator();
        while (iterator.hasNext()) {
            DynamicObject quitFileDy = iterator.next();
            Long quitFileId = quitFileDy.getLong("id");
            InitOutMessage initOutMessage = initOutMsgMap.get(idMapping.get(quitFileId).stream().findFirst().get());
            if (initOutMessage != null && !initOutMessage.getSuccess()) {
                iterator.remove();
            }
        }
    }

    /**
     * Repeats the key-building of employeeUniqueVal on the records themselves. quitFileMap only
     * dedupes numbers for the query, and later records with the same number overwrite earlier
     * ones.
     */
    private void setEmployeeByNumber(List<DynamicObject> quitFileList) {
        Map<String, DynamicObject> quitFileMap = Maps.newHashMapWithExpectedSize(quitFileList.size());
        // 构造number+离职日期时间戳的Map
        HashMap<String, Date> numberContractenddateMap = new HashMap<>();
        // 构造number+离职日期时间戳的数组
        HashMap<String, ArrayList<String>> numberContractenddatesMap = new HashMap<>();
        quitFileList.stream().forEach(quitFile -> {
            String number = quitFile.getString("number");
            quitFileMap.put(number, quitFile);
            Date contractenddate = (Date) quitFile.get("contractenddate");
            numberContractenddateMap.put(number + HRDateTimeUtils.format(contractenddate), contractenddate);
            ArrayList<String> dateTimesList = numberContractenddatesMap.computeIfAbsent(number,
                    s -> new ArrayList<>(16));
            dateTimesList.add(HRDateTimeUtils.format(contractenddate));
        });

        Map<String, Long> employeeMap = getEmployeeByNumbers(new ArrayList<>(quitFileMap.keySet()),
                numberContractenddateMap, numberContractenddatesMap);

        Iterator<DynamicObject> iter = quitFileList.iterator();
        while (iter.hasNext()) {
            DynamicObject quitFile = iter.next();
            Date contractenddate = (Date) quitFile.get("contractenddate");
            String number = quitFile.getString("number") + HRDateTimeUtils.format(contractenddate);
            // Writes the matched boid, or null when no employee range covers this record's date.
            quitFile.set("employee", employeeMap.get(number));
        }
    }

    /**
     * 按工号和离职日期匹配员工，返回“工号+离职日期”到员工boid的映射
     */
    private Map<String, Long> getEmployeeByNumbers(List<String> numbers,HashMap<String, Date> numberContractenddateMap,
                                                   HashMap<String, ArrayList<String>> numberContractenddatesMap) {
        // Queries hrpi_employee through the HRMP service for every number, then groups the rows by
        // empnumber. For each number and each of its dates, every employee row whose range
        // contains the date writes its boid under number plus date. When several rows cover one
        // date, the last one iterated wins.
        QFilter numberFilter = new QFilter("empnumber", "in", numbers);
        DynamicObject[] employees = (DynamicObject[]) HRMServiceHelper.invokeHRMPService("hrpi",
            "IHRPIPersonSyncService", "listFieldsFilterInfo",
            new Object[] {"id,boid,startdate,enddate,empnumber,person,laborreltype,laborrelstatus",
            numberFilter,
            "hrpi_employee"});

        // 把查询结果按照empnumber分组
        Map<String, List<DynamicObject>> numberEmployees = Stream.of(employees)
                .collect(Collectors.groupingBy(employ -> employ.getString("empnumber")));

        Map<String, Long> employeeMap = new HashMap<>(numbers.size());
        for (Map.Entry<String, ArrayList<String>> numberContractenddatesEntry : numberContractenddatesMap.entrySet()) {
            // 同一个empnumber对应多个离职时间戳的情况
            ArrayList<String> contractenddates = numberContractenddatesEntry.getValue();
            String number = numberContractenddatesEntry.getKey();
            List<DynamicObject> dynamicObjects = numberEmployees.get(number);
            // Numbers with no employee rows leave no keys, which the callers report as a missing
            // employee.
            if (dynamicObjects == null) {
                continue;
            }
            // 对同一个empnumber根据离职日期代入业务数据
            for (int i = 0; i < contractenddates.size(); i++) {
                for (DynamicObject employee : dynamicObjects) {
                    String empnumber = employee.getString("empnumber");
                    Date startdate = employee.getDate("startdate");
                    Date enddate = employee.getDate("enddate");
                    String contractenddateText = contractenddates.get(i);
                    // The exact Date is recovered through the key, so only dates actually supplied
                    // for this number are tested.
                    Date contractenddate = numberContractenddateMap.get(empnumber + contractenddateText);
                    // Both bounds are inclusive, and startdate and enddate must be set. For
                    // example, with rows covering days 1 to 10 and 11 to 20, a date on day 10
                    // matches only the first row, and a date on day 11 matches only the second.
                    if (contractenddate != null && (startdate.before(contractenddate) || contractenddate.getTime()==startdate.getTime()) && (contractenddate.before(enddate) || contractenddate.getTime()==enddate.getTime())) {
                        String format = HRDateTimeUtils.format(contractenddate);
                        employeeMap.put(empnumber + format, employee.getLong("boid"));
                    }
                }
            }
        }
        return employeeMap;
    }

    /**
     * 检查是否存在employeeId相同的离职信息数据
     */
    private List<Long> getQuitFileByEmployee(List<Long> employeeIdList) {
        // Collects the employee id of every stored quit file for the given ids. The list may hold
        // repeats and is only used with contains.
        DynamicObject[] existQuitFileDys = QuitFileInfoHelper.getInstance().query(QUITFILE_SELECT_FIELDS,
            new QFilter[] {new QFilter("employee.id", "in", employeeIdList)});
        ArrayList<Long> employeeList = new ArrayList<>();
        for (DynamicObject quitFile : existQuitFileDys) {
            employeeList.add(quitFile.getLong("employee.id"));
        }
        return employeeList;
    }

    /**
     * 检查员工用工关系阶段是否为“用工终止后”
     */
    private Map<String, Tuple<Boolean, String>> employeeValidate(Map<String, Long> employeeIdMap) {

        // Fetches status for every matched boid in one service call. Each key gets either true
        // with no message, or false with the stage error. Only the preset LABREL_STATUS_PRD_1020
        // period passes, and a status must come back for every id.
        Map<String, Tuple<Boolean, String>> result = Maps.newHashMapWithExpectedSize(employeeIdMap.size());

        // 查询员工用工信息
        Map<Long, DynamicObject> employeeStatusMap = (Map) HRMServiceHelper.invokeHRMPService("hrpi",
                "IHRPIEmployeeService", "getEmployeeStatus", new Object[] {new ArrayList<>(employeeIdMap.values())});
        employeeIdMap.forEach((empNumber, employeeId) -> {
            DynamicObject employeeStatus = employeeStatusMap.get(employeeId);
            // The value is cast to Long so that equals against the Long constant compares like
            // types.
            Long statusPrdId = (Long) employeeStatus.get(LAB_REL_STATUS_PRD_ID);
            if (!PreSetDataValueConstants.LABREL_STATUS_PRD_1020.equals(statusPrdId)) {
                result.put(empNumber, Tuple.create(false,
                    ResManager.loadKDString("只能导入用工关系阶段为“用工终止后”的员工。",
                        "QuitFileInitDataService_3", "hr-htm-business")));
            } else {
                result.put(empNumber, Tuple.create(true, null));
            }
        });
        return result;
    }
}
