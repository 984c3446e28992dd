/* Stand-in for the platform's HRPlugInProxyFactory: proxies over the extensions a host registered per interface (none by default). */
package kd.hr.hbp.business.service.diff;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class HRPlugInProxyFactory {

    private static final Map<Class<?>, List<Object>> EXTENSIONS = new ConcurrentHashMap<>();

    public static <T> HRPluginProxy<T> create(Object defaultImpl, Class<T> type, String name, Object x) {
        List<T> list = new ArrayList<>();
        for (Object ext : EXTENSIONS.getOrDefault(type, new ArrayList<>())) {
            list.add(type.cast(ext));
        }
        return new HRPluginProxy<>(list);
    }

    /** Host: registers an extension of the interface type. */
    public static <T> void registerExtension(Class<T> type, T ext) {
        EXTENSIONS.computeIfAbsent(type, k -> new CopyOnWriteArrayList<>()).add(ext);
    }

    /** Host: forgets every registered extension. */
    public static void clearExtensions() {
        EXTENSIONS.clear();
    }
}
