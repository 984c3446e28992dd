/*
 * Finds the stored version of an org, job or position that is valid on a date: the row with the
 * given boid whose bsed <= date <= bsled. Answers null when either argument is null or no version
 * covers the date.
 */
package kd.hr.htm.business.application.impl;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.htm.business.application.IQueryVidService;
import kd.hr.htm.business.domain.repository.CommonRepository;

public class QueryVidServiceImpl implements IQueryVidService {

    @Override
    public Long queryOrgVid(Long boid, Date date) {
        return queryVid("haos_adminorghr", boid, date);
    }

    @Override
    public Long queryJobVid(Long boid, Date date) {
        return queryVid("hbjm_jobhr", boid, date);
    }

    @Override
    public Long queryPositionVid(Long boid, Date date) {
        return queryVid("hbpm_positionhr", boid, date);
    }

    private Long queryVid(String entityName, Long boid, Date date) {
        if (boid == null || date == null) {
            return null;
        }
        DynamicObject[] versions = CommonRepository.queryDynamicObjects(entityName, "id",
                new QFilter("boid", "=", boid), new QFilter("bsed", "<=", date), new QFilter("bsled", ">=", date));
        return versions.length == 0 ? null : versions[0].getLong("id");
    }
}
