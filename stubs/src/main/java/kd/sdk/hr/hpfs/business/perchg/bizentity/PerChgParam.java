/* Stand-in for the platform's PerChgParam: the request of an asynchronous person change. */
package kd.sdk.hr.hpfs.business.perchg.bizentity;

import java.io.Serializable;
import java.util.List;

public class PerChgParam implements Serializable {

    private static final long serialVersionUID = 1L;

    private String appId;
    private Long userId;
    private List<PerChgBizInfo> bizInfoList;
    private String resultCallBackQueue;

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public List<PerChgBizInfo> getBizInfoList() {
        return bizInfoList;
    }

    public void setBizInfoList(List<PerChgBizInfo> bizInfoList) {
        this.bizInfoList = bizInfoList;
    }

    public String getResultCallBackQueue() {
        return resultCallBackQueue;
    }

    public void setResultCallBackQueue(String resultCallBackQueue) {
        this.resultCallBackQueue = resultCallBackQueue;
    }
}
