/*
 * Service contract for finding the version valid on a date of an org, job or position.
 */
package kd.hr.htm.business.application;

import java.util.Date;

import kd.hr.htm.business.domain.service.ServiceFactory;

public interface IQueryVidService {

    static IQueryVidService getInstance() {
        return ServiceFactory.getService(IQueryVidService.class);
    }

    // 版本id，无有效版本时为 null
    Long queryOrgVid(Long boid, Date date);

    Long queryJobVid(Long boid, Date date);

    Long queryPositionVid(Long boid, Date date);
}
