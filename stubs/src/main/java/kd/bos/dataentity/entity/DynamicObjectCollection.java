/* Stand-in for the platform's DynamicObjectCollection: a list of entry rows of one entity type. */
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.entity.MainEntityType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {

    private static final long serialVersionUID = 1L;

    private final transient MainEntityType type;

    public DynamicObjectCollection() {
        this(null, null);
    }

    /**
     * The parent argument is ignored here; the platform's collection keeps it as the owning
     * object.
     */
    public DynamicObjectCollection(MainEntityType type, Object parent) {
        this.type = type;
    }

    public MainEntityType getType() {
        return type;
    }

    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(type == null ? "entry" : type.getName());
        add(row);
        return row;
    }
}
