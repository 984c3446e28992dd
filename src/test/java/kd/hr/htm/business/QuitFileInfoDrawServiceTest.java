/*
 * Tests the service that turns property maps into field DTOs, group panels, tab control maps and
 * dynamic entity fields for the quit file info form, and that loads a stored quit file info to
 * fill the fields. The setUp method builds two text fields in group base and saves one record
 * holding their values, and the tests read from it. Adding a field with no group, or with a second
 * group, shows which builders drop ungrouped fields and that tab maps hold one panel per group.
 */
package kd.hr.htm.business;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.form.FormShowParameter;
import kd.bos.metadata.form.container.ContainerAp;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.htm.business.domain.service.quitfileinfo.IQuitFileInfoDrawService;
import kd.sdk.hr.htm.common.dto.DrawFormFieldDto;

/** Drawing the quit file info form: two fields of one group, a stored quit file info. */
public class QuitFileInfoDrawServiceTest {

    private final IQuitFileInfoDrawService service = IQuitFileInfoDrawService.getInstance();
    private List<Map<String, Object>> props;
    private long fileId;

    @Before
    public void setUp() {
        HRBaseServiceHelper.resetStore();
        // Wrapped in an ArrayList so tests can add fields to it later.
        props = new ArrayList<>(Arrays.asList(prop("quitreason", "base", true), prop("handover", "base", false)));
        HRBaseServiceHelper helper = new HRBaseServiceHelper("htm_quitfileinfo");
        DynamicObject file = helper.generateEmptyDynamicObject();
        file.set("quitreason", "personal");
        file.set("handover", "done");
        fileId = helper.saveOne(file).getLong("id");
    }

    /**
     * Keys are the ones the service reads; name and groupname are built from number and group, for
     * example "base info".
     */
    private static Map<String, Object> prop(String number, String group, boolean mustInput) {
        Map<String, Object> p = new HashMap<>();
        p.put("number", number);
        p.put("name", number + " name");
        p.put("fieldtype", "text");
        p.put("groupnumber", group);
        p.put("groupname", group + " info");
        p.put("mustinput", mustInput);
        return p;
    }

    @Test
    public void fieldListsAreBuiltFromPropertyMaps() {
        List<DrawFormFieldDto> all = service.getAllFieldList(props);
        DrawFormFieldDto first = all.get(0);
        assertEquals(Arrays.asList("quitreason", "handover"), keys(all));
        assertEquals("quitreason name", first.getName());
        assertEquals("text", first.getFieldType());
        assertEquals("base", first.getGroupKey());
        assertEquals("base info", first.getGroupName());
        assertTrue(first.isMustInput());
        assertFalse(all.get(1).isMustInput());
        // With every field grouped, the drawn list equals the full list.
        assertEquals(keys(all), keys(service.getDrawContainerFielList(props)));

        // a field without a group is not drawn
        props.add(prop("remark", null, false));
        // The full list keeps the ungrouped field, while the drawn list still holds only the two
        // grouped ones.
        assertEquals(3, service.getAllFieldList(props).size());
        assertEquals(keys(all), keys(service.getDrawContainerFielList(props)));
    }

    @Test
    public void groupPanelsHoldTheGroupFields() {
        // Both panel builders are checked the same way: key and name come from the group, and the
        // items are the field numbers in order.
        for (ContainerAp panel : Arrays.asList(service.getGroupAp(props), service.getGroupFiledSetPaneAp(props))) {
            assertEquals("base", panel.getKey());
            assertEquals("base info", panel.getName());
            assertEquals(Arrays.<Object>asList("quitreason", "handover"), panel.getItems());
        }
    }

    @Test
    public void tabControlMapsHoldOnePanelPerGroup() {
        Map<String, Object> flex = service.getFlexDetail(props, "tab1");
        assertEquals("tab1", flex.get("id"));
        assertEquals(Collections.singletonList(service.getGroupAp(props).createControl()), flex.get("items"));
        Map<String, Object> fieldset = service.getFiledSetPaneAp(props, "tab2");
        assertEquals("tab2", fieldset.get("id"));
        List<?> items = (List<?>) fieldset.get("items");
        assertEquals(Collections.singletonList(service.getGroupFiledSetPaneAp(props).createControl()), items);
        assertEquals("FieldsetPanelAp", ((Map<?, ?>) items.get(0)).get("type"));

        props.add(prop("other", "extra", false));
        // A field in a second group, extra, adds a second panel.
        assertEquals(2, ((List<?>) service.getFlexDetail(props, "tab1").get("items")).size());
    }

    @Test
    public void registDynamicPropsAddsFieldsToEntityType() {
        MainEntityType type = new MainEntityType("htm_quitfileinfodraw");
        service.registDynamicProps(type, service.getDrawContainerFielList(props));
        assertTrue(type.getAllFields().keySet().containsAll(Arrays.asList("quitreason", "handover")));
    }

    @Test
    public void quitFileInfoIsLoadedById() {
        assertEquals("personal", service.getQuitFileInfoValue(fileId).getString("quitreason"));
        StringBuilder builder = new StringBuilder("load:");
        // The overload with a builder appends text about the load to it, after the caller's
        // prefix.
        assertEquals(fileId, service.getQuitFileInfoValue(fileId, builder).getLong("id"));
        assertTrue(builder.toString().matches("load:.*loaded.*"));

        StringBuilder missing = new StringBuilder();
        // A missing id gives null and writes not found into the builder.
        assertNull(service.getQuitFileInfoValue(fileId + 100, missing));
        assertTrue(missing.toString().contains("not found"));
    }

    @Test
    public void contentIsBuiltFromFormParameters() {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setCustomParam("propertiesList", props);
        // fileId is passed as a String here and as a long further down; both forms are read.
        parameter.setCustomParam("fileId", String.valueOf(fileId));
        Map<String, Object> content = service.getContentByFormParameter(parameter);
        assertEquals(fileId, ((DynamicObject) content.get("value")).getPkValue());
        List<DrawFormFieldDto> fields = (List<DrawFormFieldDto>) content.get("fields");
        assertEquals("personal", fields.get(0).getValue());
        assertEquals("done", fields.get(1).getValue());

        parameter.setCustomParam("fileId", fileId + 100);
        content = service.getContentByFormParameter(parameter);
        assertNull(content.get("value"));
        // For a missing file, the fields are still built, but with null values.
        assertNull(((List<DrawFormFieldDto>) content.get("fields")).get(0).getValue());
    }

    private static List<String> keys(List<DrawFormFieldDto> fields) {
        return fields.stream().map(DrawFormFieldDto::getKey).collect(Collectors.toList());
    }
}
