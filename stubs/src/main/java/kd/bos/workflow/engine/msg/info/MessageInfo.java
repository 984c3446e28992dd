/* Stand-in for the platform's MessageInfo: the plain bean of a message to send. */
package kd.bos.workflow.engine.msg.info;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public class MessageInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Title, sender and the nest fields can be set but not read back here; the platform bean has
     * getters for them too.
     */
    private String title;
    private List<Long> userIds;
    private Long senderId;
    private String type;
    private String entityNumber;
    private Long bizDataId;
    private String tag;
    private Map<String, Object> params;
    private String nestEntityNumber;
    private Long nestBillId;

    public void setTitle(String title) {
        this.title = title;
    }

    public List<Long> getUserIds() {
        return userIds;
    }

    public void setUserIds(List<Long> userIds) {
        this.userIds = userIds;
    }

    public void setSenderId(Long senderId) {
        this.senderId = senderId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public Long getBizDataId() {
        return bizDataId;
    }

    public void setBizDataId(Long bizDataId) {
        this.bizDataId = bizDataId;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public void setParams(Map<String, Object> params) {
        this.params = params;
    }

    public void setNestEntityNumber(String nestEntityNumber) {
        this.nestEntityNumber = nestEntityNumber;
    }

    public void setNestBillId(Long nestBillId) {
        this.nestBillId = nestBillId;
    }
}
