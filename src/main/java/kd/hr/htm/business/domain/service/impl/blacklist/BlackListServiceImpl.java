/*
 * Keeps the blacklist of quit employees (htm_blacklist: employee, person, reason, detail, creator).
 * The parameter maps are built from the stored quit files, one per file, the person taken from the
 * file's quit bill; adding stores one entry per map.
 */
package kd.hr.htm.business.domain.service.impl.blacklist;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.htm.business.domain.repository.CommonRepository;
import kd.hr.htm.business.domain.repository.QuitFileInfoHelper;
import kd.hr.htm.business.domain.service.blacklist.IBlackListService;

/**
 * Blacklist rows are created from parameter maps whose keys are field names, so the map built by
 * buildBlackListParamMap can be passed unchanged to batchAddBlackList.
 */
public class BlackListServiceImpl implements IBlackListService {

    /**
     * One helper bound to htm_blacklist, shared by every call, for counting rows and for creating
     * and saving entries.
     */
    private static final HRBaseServiceHelper SERVICE_HELPER = new HRBaseServiceHelper("htm_blacklist");

    @Override
    public Boolean isExistBlackList(Long employeeId) {
        // Counts the rows whose employee equals the given id; any count above zero means the
        // employee is already listed.
        return SERVICE_HELPER.count("htm_blacklist", new QFilter("employee", "=", employeeId).toArray()) > 0;
    }

    @Override
    public List<Map<String, Object>> buildBlackListParamMap(List<Long> quitFileIds, String reason, String detail) {
        // One query covers all the files; an id with no stored file produces no map. Example:
        // three ids, one of them unknown, give two maps.
        DynamicObject[] quitFiles = QuitFileInfoHelper.getInstance().query("id,employee,quitapply",
                new QFilter("id", "in", quitFileIds).toArray());
        List<Map<String, Object>> paramMaps = new ArrayList<>(quitFiles.length);
        for (DynamicObject quitFile : quitFiles) {
            // One extra query per file reads the person of its quit bill from
            // htm_quitapplybasebill; a missing bill leaves person null instead of failing.
            DynamicObject quitApply = CommonRepository.queryDynamicObjectByPk("htm_quitapplybasebill", "person",
                    quitFile.getLong("quitapply.id"));
            Map<String, Object> paramMap = new HashMap<>(8);
            // Keys must be htm_blacklist field names, because batchAddBlackList sets each key
            // directly on the new entry.
            paramMap.put("employee", quitFile.getLong("employee.id"));
            paramMap.put("person", quitApply == null ? null : quitApply.getLong("person.id"));
            paramMap.put("reason", reason);
            paramMap.put("detail", detail);
            paramMaps.add(paramMap);
        }
        return paramMaps;
    }

    @Override
    public Boolean batchAddBlackList(List<Map<String, Object>> paramMaps) {
        DynamicObject[] entries = new DynamicObject[paramMaps.size()];
        for (int i = 0; i < entries.length; i++) {
            entries[i] = SERVICE_HELPER.generateEmptyDynamicObject();
            // Every key of the map is set as the field of the same name on the fresh entry.
            paramMaps.get(i).forEach(entries[i]::set);
        }
        // All entries are saved in one call; the method answers TRUE whenever save returns without
        // throwing, and an empty list saves an empty array.
        SERVICE_HELPER.save(entries);
        return Boolean.TRUE;
    }
}
