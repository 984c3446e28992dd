/*
 * Draws the quit file info form at runtime. Each property map describes one field; the fields that
 * have a group are drawn, one flex panel or fieldset per group, and registered as dynamic
 * properties. Values come from the stored quit file info loaded by the file id.
 */
package kd.hr.htm.business.domain.service.impl.quitfileinfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.form.FormShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.container.ContainerAp;
import kd.bos.metadata.form.container.FieldsetPanelAp;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.hr.htm.business.domain.repository.QuitFileInfoHelper;
import kd.hr.htm.business.domain.service.quitfileinfo.IQuitFileInfoDrawService;
import kd.sdk.hr.htm.common.dto.DrawFormFieldDto;

/**
 * 离职档案信息动态绘制服务实现
 */
public class QuitFileInfoDrawServiceImpl implements IQuitFileInfoDrawService {

    /**
     * Used by getQuitFileInfoValue to log the lookup outcome.
     */
    private static final Log LOGGER = LogFactory.getLog(QuitFileInfoDrawServiceImpl.class);

    // Property map keys: number, name, fieldtype, groupnumber, groupname, mustinput.
    // Form custom params: propertiesList (the property maps) and fileId (the quit file info id).
    @Override
    public Map<String, Object> getContentByFormParameter(FormShowParameter formShowParameter) {
        // Both custom params must be set by the caller that opens the form.
        List<Map<String, Object>> propertiesList =
                (List<Map<String, Object>>) formShowParameter.getCustomParam("propertiesList");
        // fileId goes through String.valueOf, so a missing param becomes "null" and Long.valueOf
        // throws NumberFormatException.
        DynamicObject value = getQuitFileInfoValue(Long.valueOf(String.valueOf(formShowParameter.getCustomParam("fileId"))));
        // All fields are filled, including those without a group, unlike the drawn containers.
        List<DrawFormFieldDto> fields = getAllFieldList(propertiesList);
        // When no quit file info exists, the fields keep no value and the "value" entry of the
        // result is null.
        if (value != null) {
            for (DrawFormFieldDto field : fields) {
                field.setValue(value.get(field.getKey()));
            }
        }
        Map<String, Object> content = new HashMap<>(4);
        content.put("fields", fields);
        content.put("value", value);
        return content;
    }

    @Override
    public Map<String, Object> getFlexDetail(List<Map<String, Object>> propertiesList, String tabId) {
        // Each group becomes one flex panel inside the tab control.
        return tabControl(tabId, propertiesList, this::getGroupAp);
    }

    @Override
    public Map<String, Object> getFiledSetPaneAp(List<Map<String, Object>> propertiesList, String tabId) {
        // Same layout as getFlexDetail, but each group becomes a fieldset panel.
        return tabControl(tabId, propertiesList, this::getGroupFiledSetPaneAp);
    }

    /**
     * propertiesList holds the fields of one group; the panel takes the group's number and name.
     */
    @Override
    public FieldsetPanelAp getGroupFiledSetPaneAp(List<Map<String, Object>> propertiesList) {
        return fillGroup(new FieldsetPanelAp(), propertiesList);
    }

    @Override
    public FlexPanelAp getGroupAp(List<Map<String, Object>> propertiesList) {
        // Flex-panel variant of getGroupFiledSetPaneAp, filled the same way.
        return fillGroup(new FlexPanelAp(), propertiesList);
    }

    /**
     * Only the fields with a group are drawn in the container.
     */
    @Override
    public List<DrawFormFieldDto> getDrawContainerFielList(List<Map<String, Object>> propertiesList) {
        List<DrawFormFieldDto> fields = new ArrayList<>();
        for (DrawFormFieldDto field : getAllFieldList(propertiesList)) {
            // A null or empty group number excludes the field.
            if (field.getGroupKey() != null && !field.getGroupKey().isEmpty()) {
                fields.add(field);
            }
        }
        return fields;
    }

    @Override
    public List<DrawFormFieldDto> getAllFieldList(List<Map<String, Object>> propertiesList) {
        // Maps each property map to a field in list order; an empty list gives an empty result.
        List<DrawFormFieldDto> fields = new ArrayList<>(propertiesList.size());
        for (Map<String, Object> property : propertiesList) {
            DrawFormFieldDto field = new DrawFormFieldDto();
            field.setKey((String) property.get("number"));
            field.setName((String) property.get("name"));
            field.setFieldType((String) property.get("fieldtype"));
            field.setGroupKey((String) property.get("groupnumber"));
            field.setGroupName((String) property.get("groupname"));
            // Only a Boolean true marks a field as required; a missing value or the string "true"
            // gives false.
            field.setMustInput(Boolean.TRUE.equals(property.get("mustinput")));
            fields.add(field);
        }
        return fields;
    }

    @Override
    public void registDynamicProps(MainEntityType mainEntityType, List<DrawFormFieldDto> containerFieldList) {
        // Adds one field per entry in list order, using the field key as the property name.
        for (DrawFormFieldDto field : containerFieldList) {
            mainEntityType.addField(field.getKey());
        }
    }

    @Override
    public DynamicObject getQuitFileInfoValue(Long fileId) {
        // The builder is created only for logging and is dropped after the call.
        return getQuitFileInfoValue(fileId, new StringBuilder());
    }

    /**
     * Appends whether the quit file info was found to the builder.
     */
    @Override
    public DynamicObject getQuitFileInfoValue(Long fileId, StringBuilder builder) {
        // Selects all fields of the quit file info.
        DynamicObject quitFileInfo = QuitFileInfoHelper.getInstance().queryOne("*", fileId);
        builder.append("quitfileinfo ").append(fileId).append(quitFileInfo == null ? " not found;" : " loaded;");
        LOGGER.info(builder.toString());
        return quitFileInfo;
    }

    /**
     * Key and name are overwritten by each grouped field, so with fields of mixed groups the panel
     * takes the last field's group while listing every field; an input without grouped fields
     * leaves the panel's key and name unset.
     */
    private <T extends ContainerAp> T fillGroup(T panel, List<Map<String, Object>> propertiesList) {
        for (DrawFormFieldDto field : getDrawContainerFielList(propertiesList)) {
            panel.setKey(field.getGroupKey());
            panel.setName(field.getGroupName());
            panel.getItems().add(field.getKey());
        }
        return panel;
    }

    private Map<String, List<Map<String, Object>>> groupBy(List<Map<String, Object>> propertiesList) {
        // LinkedHashMap keeps groups in order of first appearance: fields in groups A, B, A give A
        // with the first and third field, then B with the second.
        Map<String, List<Map<String, Object>>> groups = new LinkedHashMap<>();
        for (Map<String, Object> property : propertiesList) {
            String group = (String) property.get("groupnumber");
            if (group != null && !group.isEmpty()) {
                groups.computeIfAbsent(group, k -> new ArrayList<>()).add(property);
            }
        }
        return groups;
    }

    /**
     * Builds one control per group via the given panel factory, so each panel only ever sees
     * fields of a single group.
     */
    private Map<String, Object> tabControl(String tabId, List<Map<String, Object>> propertiesList,
            Function<List<Map<String, Object>>, ContainerAp> groupAp) {
        List<Object> items = new ArrayList<>();
        for (List<Map<String, Object>> group : groupBy(propertiesList).values()) {
            // Groups are taken in first-appearance order, so the items follow the order of the
            // property list.
            items.add(groupAp.apply(group).createControl());
        }
        Map<String, Object> control = new HashMap<>(4);
        control.put("id", tabId);
        control.put("items", items);
        return control;
    }
}
