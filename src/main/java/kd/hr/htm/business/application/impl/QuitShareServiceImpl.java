/*
 * Serves quit-process pages with two kinds of answers: a button layout for a workflow activity
 * form, and a validate-then-open flow for issuing a quit certificate. getButtonViewByActivityId
 * reads the form's parent entity to pick which status field applies, then getButtonViewCollect
 * loads the activity record and builds the button list from that status. For certificates,
 * preValidateCertify checks the single selected bill and its certification status, and
 * getShowParameterForCertify returns the modal edit form to open. Certificate results share one
 * map shape built by setErrorResult and setSuccessResult, whose showtype code tells the caller
 * whether to show an error, ask for confirmation, continue or open a form.
 */
package kd.hr.htm.business.application.impl;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRJSONUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.htm.business.application.IQuitShareService;
import kd.hr.htm.business.domain.repository.CertifyLogRepository;
import kd.hr.htm.business.domain.repository.CertifyRepository;
import kd.hr.htm.business.domain.repository.CommonRepository;
import kd.hr.htm.common.bean.dto.ButtonDto;
import kd.hr.htm.common.enums.QuitCertificationStatusEnum;

/**
 * @Description: 离职公共服务
 */
public class QuitShareServiceImpl implements IQuitShareService {

    /**
     * Keys of the certificate result maps; the activity button responses use their own literal
     * keys "success", "message" and "data" instead, so the two result families are read
     * differently.
     */
    private static final String SUCCESS = "success";

    private static final String ERRMSG = "msg";

    private static final String SHOW_TYPE = "showtype";

    private static final String FORM_SHOWPARAMETER = "formshowparameter";

    public static final String SHOWTYPE_12 = "12";

    // 提示确认信息
    public static final String SHOWTYPE_13 = "13";

    // 校验通过
    public static final String SHOWTYPE_14 = "14";

    // 提示错误信息
    public static final String SHOWTYPE_15 = "15";

    public static final String SHOWTYPE_16 = "16";

    // 打开表单
    public static final String SHOWTYPE_20 = "20";

    private static final Log LOGGER = LogFactory.getLog(QuitShareServiceImpl.class);

    @Override
    public Map<String, Object> getButtonViewByActivityId(Map<String, Object> params) {
        LOGGER.info("QuitShareServiceImpl.getButtonViewByActivityId params:{}", params);
        // 返回参数定义
        Map<String, Object> responseMap = new HashMap<>(16);

        // 流程任务Id
        Long activityId = (Long) params.get("activityId");

        // 表单标识,表单元数据实体
        String activityNumber = (String) params.get("activityNumber");
        // 验证ID参数和表单标识参数
        if (HRObjectUtils.isEmpty(activityId) || HRObjectUtils.isEmpty(activityNumber)) {
            responseMap.put("success", false);
            responseMap.put("message", "activityId || activityNumber is null");
            return responseMap;
        }
        // Reads the form metadata record whose number equals activityNumber only to get its parent
        // entity number, which decides the status field; e.g. a form inheriting
        // htm_interviewhandle is read through interviewstatus, one inheriting htm_coopcommon
        // through coopstatus.
        DynamicObject dynamicObject = CommonRepository.queryDynamicObjectByNumber("bos_formmeta",
            "number,parentid.number", activityNumber);
        String parentEntityNumber = dynamicObject.getString("parentid.number");
        String status;
        if (parentEntityNumber.equals("htm_coopbase") || parentEntityNumber.equals("htm_coopcommon")) {
            status = "coopstatus";
        } else if (parentEntityNumber.equals("htm_interviewbase") || parentEntityNumber.equals("htm_interviewhandle")
            || parentEntityNumber.equals("htm_interviewmanage")) {
            status = "interviewstatus";
        } else {
            // Any other parent entity is rejected here, before the activity record is ever
            // queried.
            responseMap.put("success", false);
            responseMap.put("message", "activityNumber is error");
            return responseMap;
        }

        return getButtonViewCollect(activityId, activityNumber, status);
    }

    @Override
    public Map<String, Object> preValidateCertify(List<Long> billIds) {
        if (HRCollUtil.isEmpty(billIds)) {
            return setErrorResult(ResManager.loadKDString("请选择要执行的数据", "QuitShareServiceImpl_3", "hr-htm-business"),
                SHOWTYPE_15);
        }
        // Exactly one bill is allowed: an empty list is caught above, and two or more ids return
        // the same showtype 15 error.
        if (billIds.size() >= 2) {
            return setErrorResult(ResManager.loadKDString("一次只能操作一条数据", "QuitShareServiceImpl_4", "hr-htm-business"),
                SHOWTYPE_15);
        }

        Long certifyPkId = billIds.get(0);// 单据id
        // 查询离职证明状态
        DynamicObject certify = CertifyRepository.getInstance().queryOne(
            "id,quitapply.certissuestatus,quitapply.quitstatus,issuancetimes, quitapply.certificationstatus",
            certifyPkId);
        // A missing certificate stops with an error rather than being treated as not yet issued.
        if (certify == null) {
            return setErrorResult(ResManager.loadKDString("离职证明不存在", "QuitShareServiceImpl_5", "hr-htm-business"),
                SHOWTYPE_15);
        }
        // 查询离职证明状态
        String certificationstatus = certify.getString("quitapply.certificationstatus");// 认证状态
        // 已经开具离职证明
        if (QuitCertificationStatusEnum.FINISHED.getStatus().equals(certificationstatus)) {
            // 查询最后一次打印证明记录
            HashMap<String, String> lastoptMap = CertifyLogRepository.getInstance()
                .getLastPrintDateAndPerson(HRJSONUtils.getLongValOfCustomParam(certifyPkId));
            // 操作；0-打印纸质离职证明、1-发送离职证明
            HashMap<String, String> optMap = new HashMap<>();
            // Maps the last log's issuancetype code to readable text for the confirmation message;
            // a code other than 0 or 1 gives null, which MessageFormat prints as null.
            optMap.put("0", ResManager.loadKDString("打印纸质离职证明。", "QuitCertifyServiceImpl_8", "hr-htm-business"));
            optMap.put("1", ResManager.loadKDString("发送离职证明", "QuitCertifyServiceImpl_9", "hr-htm-business"));
            // 开具过证明
            if (lastoptMap != null) {
                // A finished certificate with a print or send log gives success=false with
                // showtype 13, so the caller asks for confirmation instead of blocking; e.g. a log
                // of type 1 fills the message with the person name, log time and the
                // send-certificate text. A finished certificate without any log falls through to
                // the pass result.
                return setErrorResult(
                    MessageFormat.format(ResManager.loadKDString("“{0}”已于“{1}”操作“{2}”，确定要再次开具离职证明吗？",
                        "QuitCertifyServiceImpl_10", "hr-htm-business"), lastoptMap.get("personname"),
                        lastoptMap.get("logcreatetime"), optMap.get(lastoptMap.get("issuancetype"))),
                    SHOWTYPE_13);
            }
        }
        // Reached for unfinished certificates as well, so only the finished-and-logged case
        // interrupts; no form parameter is attached.
        return setSuccessResult(null, SHOWTYPE_14, "validate pass");
    }

    @Override
    public Map<String, Object> getShowParameterForCertify(String entityNumber, String opKey, Long billId,
        Map<String, Object> params) {
        // Only billId is used; entityNumber, opKey and params do not change the result.
        return showHtmCertifymangePage(billId);
    }

    /**
     * 打开开具离职证明单据。
     * 
     * @param certifyPkId
     * @return
     */
    private Map<String, Object> showHtmCertifymangePage(Long certifyPkId) {
        // Opens htm_certifymange as a modal dialog in edit status on the given certificate id,
        // passing isEditPage=1 as a custom parameter; the result is a success with showtype 20 and
        // an empty message.
        BaseShowParameter showParameter = new BaseShowParameter();
        Map<String, Object> map = new HashMap<>();
        map.put("isEditPage", "1");// 编辑页面标识
        showParameter.setCustomParams(map);
        showParameter.setCaption(
            ResManager.loadKDString("开具离职证明", "QuitCertifyServiceImpl_7", "hr-htm-business"));
        showParameter.setFormId("htm_certifymange");
        showParameter.setPkId(certifyPkId);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setStatus(OperationStatus.EDIT);
        return setSuccessResult(showParameter, SHOWTYPE_20, "");
    }

    /**
     * 获取流程活动的按钮视图
     * 
     * @param activityId
     * @param actEntityNumber
     * @param activityStatus
     * @return
     */
    private Map<String, Object> getButtonViewCollect(long activityId, String actEntityNumber, String activityStatus) {
        Map<String, Object> responseMap = new HashMap<>(16);
        // Loads the activity record by primary key from the form's own entity; the status field
        // named by activityStatus and activity.bizobj.number are both read from this record
        // afterwards.
        DynamicObject actDy = CommonRepository.queryDynamicObjectByPk(actEntityNumber, "", activityId);
        if (HRObjectUtils.isEmpty(actDy)) {
            responseMap.put("success", false);
            responseMap.put("message", "not find anyone record by activityId");
            return responseMap;
        }
        String status = actDy.getString(activityStatus);
        List<ButtonDto> buttons = new ArrayList<>();
        // Only status "0" adds the submit button; "1", "2" and any other value fall through, so
        // status 0 yields [submit, close] and status 2 yields [close] alone.
        switch (status) {
            case "0":
                buttons.add(
                    new ButtonDto("bar_submit", "donothing_submit",
                        ResManager.loadKDString("提交", "QuitShareServiceImpl_0", "hr-htm-business")));
                break;
            case "1":
            case "2":
            default:
                break;
        }

        buttons.add(
            new ButtonDto("bar_close", "close",
                ResManager.loadKDString("退出", "QuitShareServiceImpl_1", "hr-htm-business")));
        Map<String, Object> dataMap = new HashMap<>(16);
        dataMap.put("activityId", activityId);
        dataMap.put("buttons", buttons);
        // showform is the number of the activity's business object, taken from the same record.
        dataMap.put("showform", actDy.getString("activity.bizobj.number"));
        responseMap.put("success", true);
        responseMap.put("data", dataMap);
        return responseMap;
    }

    /**
     * 离职证明错误信息
     * 
     * @param errmsg
     * @param showType
     * @return
     */
    public static Map<String, Object> setErrorResult(Object errmsg, String showType) {
        // Error results always hold the formshowparameter key with a null value and success false,
        // including the confirmation case with showtype 13.
        Map<String, Object> resultMap = new HashMap<>(4);
        resultMap.put(SUCCESS, false);
        resultMap.put(ERRMSG, errmsg);
        resultMap.put(SHOW_TYPE, showType);
        resultMap.put(FORM_SHOWPARAMETER, null);
        return resultMap;
    }

    /**
     * 离职证明成功信息
     * 
     * @param formShowParameter
     * @param showtype
     * @param msg
     * @return
     */
    public static Map<String, Object> setSuccessResult(FormShowParameter formShowParameter, String showtype,
        String msg) {
        Map<String, Object> resultMap = new HashMap<>(4);
        resultMap.put(SUCCESS, true);
        resultMap.put(ERRMSG, msg);
        resultMap.put(SHOW_TYPE, showtype);
        // Unlike error results, the formshowparameter key is left out entirely when no parameter
        // is given, so a reader sees it absent rather than null.
        if (formShowParameter != null) {
            resultMap.put(FORM_SHOWPARAMETER, formShowParameter);
        }
        return resultMap;
    }
}
