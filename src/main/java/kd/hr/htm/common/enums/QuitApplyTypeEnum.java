/*
 * Apply type of a quit bill: name is the stored applytype value, value the entity of that type.
 */
package kd.hr.htm.common.enums;

import java.util.HashMap;
import java.util.Map;

public enum QuitApplyTypeEnum {

    EMP("1", "htm_quitapply"),
    QUICK("2", "htm_quickquit");

    /**
     * applytype value -> constant
     */
    public static final Map<String, QuitApplyTypeEnum> LOOKUP_MAP = new HashMap<>(4);

    static {
        for (QuitApplyTypeEnum type : values()) {
            LOOKUP_MAP.put(type.name, type);
        }
    }

    private final String name;

    private final String value;

    QuitApplyTypeEnum(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
