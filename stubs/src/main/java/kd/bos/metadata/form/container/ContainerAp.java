/* Stand-in for the platform's ContainerAp: a keyed, named panel holding child controls. */
package kd.bos.metadata.form.container;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class ContainerAp {
    private String key;
    private String name;
    private final List<Object> items = new ArrayList<>();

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

    /** Child controls: field keys or nested panels. */
    public List<Object> getItems() {
        return items;
    }

    public Map<String, Object> createControl() {
        Map<String, Object> control = new HashMap<>();
        control.put("type", getClass().getSimpleName());
        control.put("key", key);
        control.put("name", name);
        List<Object> children = new ArrayList<>();
        for (Object item : items) {
            children.add(item instanceof ContainerAp ? ((ContainerAp) item).createControl() : item);
        }
        control.put("items", children);
        return control;
    }
}
