/* Stand-in for the platform's DrawFormFieldDto: one field drawn on a dynamic form. */
package kd.sdk.hr.htm.common.dto;

import java.io.Serializable;

public class DrawFormFieldDto implements Serializable {

    private static final long serialVersionUID = 1L;

    private String key;
    private String name;
    private String fieldType;
    private String groupKey;
    private String groupName;
    private boolean mustInput;
    private Object value;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFieldType() {
        return fieldType;
    }

    public void setFieldType(String fieldType) {
        this.fieldType = fieldType;
    }

    public String getGroupKey() {
        return groupKey;
    }

    public void setGroupKey(String groupKey) {
        this.groupKey = groupKey;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }
}
