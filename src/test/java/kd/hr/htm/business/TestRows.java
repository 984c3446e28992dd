/*
 * Builds a row from alternating property names and values and, through save, stores it in the
 * store for the same entity and returns what saveOne returns.
 */
package kd.hr.htm.business;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/** Builds rows from key/value pairs and seeds them into the stand-in store. */
final class TestRows {

    private TestRows() {
    }

    static DynamicObject row(String entity, Object... keyValues) {
        DynamicObject dy = new DynamicObject(entity);
        // Arguments are read two at a time: an odd count fails on the last name with
        // ArrayIndexOutOfBoundsException, and a name that is not a String fails with
        // ClassCastException.
        for (int i = 0; i < keyValues.length; i += 2) {
            dy.set((String) keyValues[i], keyValues[i + 1]);
        }
        return dy;
    }

    static DynamicObject save(String entity, Object... keyValues) {
        return new HRBaseServiceHelper(entity).saveOne(row(entity, keyValues));
    }
}
