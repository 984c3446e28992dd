/*
 * Small reads over DynamicObject: ids of an array, required-field check and the boid of a version.
 */
package kd.hr.htm.common.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;

public class DynamicObjectUtil {

    /**
     * Ids in array order with duplicates kept; a null array throws NullPointerException on length.
     */
    public static List<Long> getIdByDynamicObject(DynamicObject[] dys) {
        List<Long> ids = new ArrayList<>(dys.length);
        for (DynamicObject dy : dys) {
            ids.add(dy.getLong("id"));
        }
        return ids;
    }

    /**
     * 必录项校验：值为空、空白字符串或id为0的引用即为未填写
     *
     * @return item1=true 校验通过 item2=""；item1=false item2=列出未填写字段的提示
     */
    public static Tuple<Boolean, String> mustInputValidate(DynamicObject dy, Set<String> fields) {
        List<String> emptyFields = new ArrayList<>();
        for (String field : fields) {
            Object value = dy.get(field);
            // Example: fields {name, org} with name "  " and org referring to id 0 both count as
            // unfilled, giving the message with "name、org".
            if (value == null || (value instanceof String && ((String) value).trim().isEmpty())
                    || (value instanceof DynamicObject && ((DynamicObject) value).getLong("id") == 0L)) {
                emptyFields.add(field);
            }
        }
        if (emptyFields.isEmpty()) {
            // Passing check returns an empty message, so callers test item1, not the text.
            return Tuple.create(true, "");
        }
        return Tuple.create(false, String.format(ResManager.loadKDString("请填写必录项：%s。",
                "DynamicObjectUtil_0", "hr-htm-common"), String.join("、", emptyFields)));
    }

    public static Long getBoid(DynamicObject dy) {
        // Null-tolerant: a missing version gives null instead of throwing.
        return dy == null ? null : dy.getLong("boid");
    }
}
