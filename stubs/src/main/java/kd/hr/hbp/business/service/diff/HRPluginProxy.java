/* Stand-in for the platform's HRPluginProxy: calls the extensions registered for one interface. */
package kd.hr.hbp.business.service.diff;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

public class HRPluginProxy<T> {

    private final List<T> extensions;

    HRPluginProxy(List<T> extensions) {
        this.extensions = extensions;
    }

    /** Applies fn to each extension, in registration order, and answers the results. */
    public <R> List<R> callReplace(Function<T, R> fn) {
        List<R> results = new ArrayList<>(extensions.size());
        for (T ext : extensions) {
            results.add(fn.apply(ext));
        }
        return results;
    }
}
