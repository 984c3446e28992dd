/*
 * Declares the service contract for drawing quit file info forms at runtime. Property maps become
 * flex panels, fieldsets and DrawFormFieldDto lists. The field list is registered as dynamic
 * properties on an entity type, and stored quit file values are loaded by file id. Callers get the
 * implementation through ServiceFactory via getInstance.
 */
package kd.hr.htm.business.domain.service.quitfileinfo;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.form.FormShowParameter;
import kd.bos.metadata.form.container.FieldsetPanelAp;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.hr.htm.business.domain.service.ServiceFactory;
import kd.sdk.hr.htm.common.dto.DrawFormFieldDto;

public interface IQuitFileInfoDrawService {
    /**
     * The implementation is looked up from ServiceFactory by this interface's class rather than
     * created here.
     */
    static IQuitFileInfoDrawService getInstance() {
        return ServiceFactory.getService(IQuitFileInfoDrawService.class);
    }

    /**
     * Builds the form content map from the parameters the form was opened with.
     */
    Map<String, Object> getContentByFormParameter(FormShowParameter formShowParameter);

    /**
     * getFlexDetail and getFiledSetPaneAp both take the same property maps and a tab id; they
     * differ only in the container type they produce.
     */
    Map<String, Object> getFlexDetail(List<Map<String, Object>> propertiesList, String tabId);

    Map<String, Object> getFiledSetPaneAp(List<Map<String, Object>> propertiesList, String tabId);

    FieldsetPanelAp getGroupFiledSetPaneAp(List<Map<String, Object>> propertiesList);

    FlexPanelAp getGroupAp(List<Map<String, Object>> propertiesList);

    List<DrawFormFieldDto> getDrawContainerFielList(List<Map<String, Object>> propertiesList);

    List<DrawFormFieldDto> getAllFieldList(List<Map<String, Object>> propertiesList);

    /**
     * Registers the container field list on the given main entity type so the form can bind values
     * to fields that are not in its static metadata.
     */
    void registDynamicProps(MainEntityType mainEntityType, List<DrawFormFieldDto> containerFieldList);

    DynamicObject getQuitFileInfoValue(Long fileId);

    /**
     * Overload of the single-argument loader that also takes a StringBuilder, so the caller can
     * pass text in or collect it during loading.
     */
    DynamicObject getQuitFileInfoValue(Long fileId, StringBuilder builder);
}
