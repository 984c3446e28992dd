/* Stand-in for the platform's AbstractInitDomainDataService: holds the staged rows a host hands in and collects the per-row outcome. */
package kd.hr.hbp.business.init;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.common.init.InitOutParam;

public abstract class AbstractInitDomainDataService {

    private List<Map<String, Object>> rows = new ArrayList<>();

    private List<DynamicObject> records = new ArrayList<>();

    private Map<Long, HashSet<Long>> idMapping = new HashMap<>();

    private final InitOutParam initOutParam = new InitOutParam();

    public abstract void validate();

    public abstract void save();

    /** Host: the staged rows, the records made from them and record id -> staged row ids. */
    public void setInitData(List<Map<String, Object>> rows, List<DynamicObject> records,
            Map<Long, HashSet<Long>> idMapping) {
        this.rows = rows;
        this.records = records;
        this.idMapping = idMapping;
    }

    public Map<String, Object> getInfoWithMap() {
        Map<String, Object> info = new HashMap<>();
        info.put("data", rows);
        return info;
    }

    public Map<String, Object> getInfoWithDynamicObject() {
        Map<String, Object> info = new HashMap<>();
        info.put("data", records);
        info.put("idmapping", idMapping);
        return info;
    }

    public InitOutParam getInitOutParam() {
        return initOutParam;
    }

    /** The stand-in has no preset defaults: rows stay as they are. */
    public void setInitDefalutValue(List<DynamicObject> list) {
    }
}
