/*
 * Sends the quit guide message to the person of each submitted quit bill.
 */
package kd.hr.htm.business.domain.service.impl.config.guide;

import java.util.Collections;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.htm.business.domain.service.config.guide.IQuitGuideService;
import kd.hr.htm.business.util.SendMessageUtil;

/**
 * 离职指引
 */
public class QuitGuideServiceImpl implements IQuitGuideService {

    /**
     * Message key passed to SendMessageUtil for every guide message.
     */
    private static final String QUIT_GUIDE_KEY = "htm_quitguide";

    @Override
    public void sendGuideMsg(DynamicObject[] quitApplyDys) {
        // Sends once per bill, each time with a one-bill array and that bill's person id as the
        // only receiver, so n bills mean n sends and an empty array sends nothing.
        for (DynamicObject quitApplyDy : quitApplyDys) {
            SendMessageUtil.sendMsg(new DynamicObject[] {quitApplyDy},
                Collections.singletonList(quitApplyDy.getLong("person.id")), QUIT_GUIDE_KEY);
        }
    }
}
