/* Stand-in for the platform's HRPlugInProxyFactory: proxies with no extensions registered. */
package kd.hr.hbp.business.service.diff;

import java.util.ArrayList;

public final class HRPlugInProxyFactory {

    public static <T> HRPluginProxy<T> create(Object defaultImpl, Class<T> type, String name, Object x) {
        return new HRPluginProxy<>(new ArrayList<>());
    }
}
