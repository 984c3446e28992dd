/*
 * Service contract for putting quit employees on the blacklist.
 */
package kd.hr.htm.business.domain.service.blacklist;

import java.util.List;
import java.util.Map;

import kd.hr.htm.business.domain.service.ServiceFactory;

/**
 * Implementation comes from ServiceFactory, which maps this interface to BlackListServiceImpl.
 */
public interface IBlackListService {

    static IBlackListService getInstance() {
        return ServiceFactory.getService(IBlackListService.class);
    }

    /**
     * In BlackListServiceImpl, true when any htm_blacklist row has this employee.
     */
    Boolean isExistBlackList(Long employeeId);

    // 每个离职档案一个参数map
    List<Map<String, Object>> buildBlackListParamMap(List<Long> quitFileIds, String reason, String detail);

    /**
     * In BlackListServiceImpl, each map becomes one stored entry.
     */
    Boolean batchAddBlackList(List<Map<String, Object>> paramMaps);
}
