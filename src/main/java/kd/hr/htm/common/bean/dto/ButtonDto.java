/*
 * A button shown on an activity form: control key, operation key and caption.
 */
package kd.hr.htm.common.bean.dto;

import java.io.Serializable;

/**
 * Fields are final and set only by the constructor, so a button cannot change after creation.
 */
public class ButtonDto implements Serializable {

    /**
     * Fixed version id keeps serialized buttons readable while the class shape stays the same.
     */
    private static final long serialVersionUID = 1L;

    private final String key;

    private final String operationKey;

    private final String caption;

    public ButtonDto(String key, String operationKey, String caption) {
        this.key = key;
        this.operationKey = operationKey;
        this.caption = caption;
    }

    public String getKey() {
        return key;
    }

    public String getOperationKey() {
        return operationKey;
    }

    public String getCaption() {
        return caption;
    }
}
