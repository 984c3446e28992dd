/*
 * Service contract for the person card fields read from employment files.
 */
package kd.hr.htm.business.domain.service.apply;

import java.util.List;
import java.util.Map;

import kd.hr.htm.business.domain.service.ServiceFactory;

public interface IPersonInfoService {

    static IPersonInfoService getInstance() {
        return ServiceFactory.getService(IPersonInfoService.class);
    }

    // 每个任职经历一个map：apositiontype, position, stdposition, job, superiorinfo, chargeinfo
    List<Map<String, Object>> getPersonCardFileds(List<Long> ermanfileIds);
}
