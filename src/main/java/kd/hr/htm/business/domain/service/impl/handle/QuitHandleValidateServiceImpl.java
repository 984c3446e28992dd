/*
 * Checks whether a quit application may be confirmed, returning a Tuple whose item1 is the pass
 * flag and whose item2 is the localized error text, or an empty string on success. Both public
 * entry points lead into one private check chain. The id overload first loads the bill with the
 * fixed field list, while the object overload uses the caller's object as given. The chain stops
 * at the first rule that fails, in this order: required fields, quit status, bill status, then
 * already confirmed.
 */
package kd.hr.htm.business.domain.service.impl.handle;

import com.google.common.collect.ImmutableSet;

import java.util.Date;
import java.util.Set;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.htm.business.domain.repository.QuitApplyHelper;
import kd.hr.htm.business.domain.service.apply.IQuitApplyValidateService;
import kd.hr.htm.business.domain.service.handle.IQuitHandleValidateService;
import kd.hr.htm.common.enums.IsConfirmedEnum;
import kd.hr.htm.common.enums.QuitStatusEnum;
import kd.hr.htm.common.utils.DynamicObjectUtil;

/**
 * description: 离职申请单 逻辑校验服务实现
 *
 */
public class QuitHandleValidateServiceImpl implements IQuitHandleValidateService {

    /**
     * 离职申请单，查询字段
     */
    private static final String SELECT_FIELDS = "quitstatus,auditstatus,person,personnumber,name," +
            "headsculpture,contractenddate,isconfirmed,affaction,lastworkdate,quittype,quitreason,ahrbu," +
            "aaffiliateadminorg,aempgroup,adependency,adependencytype,billstatus";

    /**
     * @see IQuitHandleValidateService#confirmQuitValidate
     */
    @Deprecated
    @Override
    public Tuple<Boolean, String> confirmQuitValidate(Long quitApplyId) {

        // 离职申请单，查询
        DynamicObject quitApply = QuitApplyHelper.getInstance().queryOne(SELECT_FIELDS, quitApplyId);

        // 调内部方法
        return this.getConfirmQuitValidate(quitApply);
    }

    /**
     * @see IQuitHandleValidateService#confirmQuitValidate
     */
    @Deprecated
    @Override
    public Tuple<Boolean, String> confirmQuitValidate(DynamicObject quitApply) {

        // Skips the query, so the caller's object must already carry every field the checks read,
        // including isconfirmed and billstatus.
        return this.getConfirmQuitValidate(quitApply);
    }

    /**
     * 内部方法（获取确认离职的逻辑校验）
     * @param quitApply
     * @return
     *  item1=true 逻辑校验通过，item2=""
     *  item1=false 逻辑校验不通过，item2=错误信息
     */
    @Deprecated
    private Tuple<Boolean, String> getConfirmQuitValidate(DynamicObject quitApply) {

        // All values are read up front. contractenddate is only used later, to build the
        // already-confirmed message.
        String quitStatus = quitApply.getString("quitstatus");
        String billStatus = quitApply.getString("billstatus");
        String personName = quitApply.getString("name");
        Date contractendDate = quitApply.getDate("contractenddate");

        // 必录项校验
        Tuple<Boolean, String> mustInputValidate = this.confirmQuitMustInputValidate(quitApply);
        // Required fields are checked first, so a bill missing fields reports that problem even if
        // its status would also fail.
        if (Boolean.FALSE.equals(mustInputValidate.item1)) {
            // A new tuple is built from the failing result's message, so any other content of that
            // result is not passed on.
            return Tuple.create(false, mustInputValidate.item2);
        }

        // 只可对离职状态为“待离职”的单据进行操作
        if (!QuitStatusEnum.PENDING.getStatus().equals(quitStatus)) {
            // Any quit status other than pending, including an already completed quit, stops here
            // before the bill status is looked at.
            return Tuple.create(false, ResManager.loadKDString("只可对离职状态为“待离职”的单据进行操作。",
                    "QuitHandleValidateServiceImpl_0", "hr-htm-business"));
        }

        // 完成确认操作的离职申请单单据状态要求为已提交、审批中 or 审批通过（待生效）
        if (!IQuitApplyValidateService.getInstance()
                .isProcessing(billStatus)) {
            // Which bill statuses count as processing is decided by
            // IQuitApplyValidateService.isProcessing, not here.
            return Tuple.create(false, ResManager.loadKDString("只可对单据状态为”已提交/审批中/审批通过（待生效）”的单据进行操作。",
                    "QuitHandleValidateServiceImpl_1", "hr-htm-business"));
        }

        // 重复操作报错（是否确认离职字段，为已确认的情况：报已确认离职）
        if (IsConfirmedEnum.CONFIRMED.getStatus().equals(quitApply.getString("isconfirmed"))) {

            // contractenddate is one of the required fields checked above, so in this chain it is
            // normally present when this runs.
            Date contractendNextDate = contractendDate;
            // 合约到期日的下一天（不能为空）
            if (!HRObjectUtils.isEmpty(contractendNextDate)) {
                // The message shows the day after the contract end date as the effective date. For
                // example, a contract ending on day D gives D+1.
                contractendNextDate = HRDateTimeUtils.addDay(contractendDate, 1L);
            }
            // A repeat confirmation is reported as a failure with item1 false, using the person's
            // name and the yyyy-MM-dd effective date as the two placeholders.
            return Tuple.create(false, String.format(ResManager
                            .loadKDString("“%1$s”已成功确认离职，离职将于“%2$s”正式生效，无需重复操作。",
                                    "QuitHandleValidateServiceImpl_2", "hr-htm-business"), personName,
                    HRDateTimeUtils.format(contractendNextDate, "yyyy-MM-dd")));
        }

        // Reached only when every rule passed; callers get an empty string, never null, as item2.
        return Tuple.create(true, "");
    }

    /**
     * 必录项校验
     *
     * @param quitApplyDy
     * @return
     *  item1=true, 表示校验通过
     *  item1=false，表示校验失败，item2为错误信息
     */
    @Override
    public Tuple<Boolean, String> confirmQuitMustInputValidate(DynamicObject quitApplyDy) {

        // 必录项-标准提示报错
        Set<String> mustInputFiledsSet = ImmutableSet.of(
                "affaction",            // 离职类型
                "contractenddate",      // 合同到期日
                "ahrbu",                // 人力组织
                "aaffiliateadminorg",   // 归属行政组织
                "aempgroup"             // 职涯发展员工组
        );
        // The result is passed back unchanged, so its Tuple format is whatever
        // DynamicObjectUtil.mustInputValidate produces for these five field keys.
        return DynamicObjectUtil.mustInputValidate(quitApplyDy, mustInputFiledsSet);
    }
}
