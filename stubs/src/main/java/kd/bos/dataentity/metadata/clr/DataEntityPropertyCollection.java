/* Stand-in for the platform's DataEntityPropertyCollection: the property names of an entity. */
package kd.bos.dataentity.metadata.clr;

import java.util.ArrayList;
import java.util.Collection;

public class DataEntityPropertyCollection extends ArrayList<String> {

    private static final long serialVersionUID = 1L;

    public DataEntityPropertyCollection(Collection<String> names) {
        super(names);
    }

    public boolean containsKey(String name) {
        return contains(name);
    }
}
