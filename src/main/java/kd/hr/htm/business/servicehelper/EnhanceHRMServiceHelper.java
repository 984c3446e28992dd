/*
 * Calls a business service identified by app, service number and method name, passing businessMap
 * as the only argument. It logs the request and the response, and turns any failure into an empty
 * map.
 */
package kd.hr.htm.business.servicehelper;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;

public class EnhanceHRMServiceHelper {

    private static final Log LOGGER = LogFactory.getLog(EnhanceHRMServiceHelper.class);

    /**
     * 根据服务编号和方法名调用业务服务
     *
     * @param appId         应用编码
     * @param serviceNumber 接口服务编号
     * @param methodName    方法名
     * @param businessMap   请求参数
     * @return 调用结果
     */
    public static Map<String, Object> callBizInterface(String appId, String serviceNumber,
                                                       String methodName, Map<String, Object> businessMap) {
        try {
            // A null businessMap throws a NullPointerException here, inside the try block, so the
            // caller gets the empty map.
            LOGGER.info(MessageFormat.format("service:{0}#{1} ,request param:{2}", serviceNumber, methodName, businessMap.toString()));
            // Unchecked cast: a non-Map result raises a ClassCastException that is caught below,
            // while a null result is returned as null.
            Map<String, Object> regResponse = (Map<String, Object>) HRMServiceHelper.invokeHRService(appId, serviceNumber, methodName,
                    new Object[]{businessMap});
            LOGGER.info("call response：{}",regResponse);
            return regResponse;
        } catch (Exception exception) {
            LOGGER.error("callBizInterface error:", exception);
        }
        // Callers cannot tell a failed call from a service that returned an empty map.
        return new HashMap<>();
    }
}
