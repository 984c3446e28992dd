/* Stand-in for the platform's MainEntityType: an entity's name and field names (declared, plus those its stored rows carry). */
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class MainEntityType {

    private final String name;

    private final Set<String> fields = ConcurrentHashMap.newKeySet();

    public MainEntityType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void addField(String field) {
        fields.add(field);
    }

    public Map<String, Object> getAllFields() {
        Map<String, Object> all = new LinkedHashMap<>();
        // Each map value is the field name itself, where the platform's map holds property
        // objects.
        fields.forEach(field -> all.put(field, field));
        HRBaseServiceHelper.storedFieldNames(name).forEach(field -> all.put(field, field));
        return all;
    }

    public DataEntityPropertyCollection getProperties() {
        return new DataEntityPropertyCollection(getAllFields().keySet());
    }
}
