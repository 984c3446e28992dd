/*
 * Hands out the module's own service implementations by interface. Each implementation is named
 * here, created by reflection on first use and kept, so every caller shares one instance.
 */
package kd.hr.htm.business.domain.service;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.hr.htm.business.application.IDevParamConfigExternalService;
import kd.hr.htm.business.application.IQueryVidService;
import kd.hr.htm.business.application.IQuitShareService;
import kd.hr.htm.business.domain.service.apply.IPersonInfoService;
import kd.hr.htm.business.domain.service.apply.IQuitApplyService;
import kd.hr.htm.business.domain.service.apply.IQuitApplyValidateService;
import kd.hr.htm.business.domain.service.blacklist.IBlackListService;
import kd.hr.htm.business.domain.service.config.guide.IQuitGuideService;
import kd.hr.htm.business.domain.service.handle.IQuitHandleValidateService;
import kd.hr.htm.business.domain.service.quit.IQuitActivityGenerateExtService;
import kd.hr.htm.business.domain.service.quit.IQuitActivityGenerateService;
import kd.hr.htm.business.domain.service.quit.IQuitEffectCallBizRpcService;
import kd.hr.htm.business.domain.service.quit.IQuitStaffService;
import kd.hr.htm.business.domain.service.quitfileinfo.IQuitFileInfoDrawService;
import kd.hr.htm.business.domain.service.resignation.IEffectQuitService;
import kd.hr.htm.business.domain.service.worktable.ITodoTaskCalendarService;

/**
 * Maps each service interface to the fully qualified name of its implementation, creates that
 * implementation by reflection on first request and caches it, so later callers of the same
 * interface all get the one instance.
 */
public class ServiceFactory {

    /**
     * Prefix of every implementation name below; a name is only checked when Class.forName runs,
     * so a moved or renamed class fails on first request, not at startup.
     */
    private static final String PKG = "kd.hr.htm.business.";

    /**
     * 接口 -> 实现类名
     */
    private static final Map<Class<?>, String> SERVICE_MAP = new HashMap<>(32);

    /**
     * Cache of created implementations keyed by interface; a ConcurrentHashMap so the unlocked
     * first get in getService can read it while another thread writes under the lock.
     */
    private static final Map<Class<?>, Object> INSTANCES = new ConcurrentHashMap<>(32);

    static {
        // The map is filled once in this static block and only read afterwards; an interface
        // missing here makes getService throw IllegalArgumentException.
        SERVICE_MAP.put(IQuitApplyService.class, PKG + "domain.service.impl.apply.QuitApplyServiceImpl");
        SERVICE_MAP.put(IEffectQuitService.class, PKG + "domain.service.impl.resignation.EffectQuitServiceImpl");
        SERVICE_MAP.put(IQuitHandleValidateService.class, PKG + "domain.service.impl.handle.QuitHandleValidateServiceImpl");
        SERVICE_MAP.put(IQuitEffectCallBizRpcService.class, PKG + "domain.service.impl.quit.QuitEffectCallBizServiceImpl");
        SERVICE_MAP.put(IQuitShareService.class, PKG + "application.impl.QuitShareServiceImpl");
        SERVICE_MAP.put(IQuitApplyValidateService.class, PKG + "domain.service.impl.apply.QuitApplyValidateServiceImpl");
        SERVICE_MAP.put(IQuitActivityGenerateService.class, PKG + "domain.service.impl.quit.QuitActivityGenerateServiceImpl");
        SERVICE_MAP.put(IQuitActivityGenerateExtService.class, PKG + "domain.service.impl.quit.QuitActivityGenerateExtServiceImpl");
        SERVICE_MAP.put(IQuitGuideService.class, PKG + "domain.service.impl.config.guide.QuitGuideServiceImpl");
        SERVICE_MAP.put(IDevParamConfigExternalService.class, PKG + "application.impl.DevParamConfigExternalServiceImpl");
        SERVICE_MAP.put(ITodoTaskCalendarService.class, PKG + "domain.service.impl.worktable.TodoTaskCalendarServiceImpl");
        SERVICE_MAP.put(IQueryVidService.class, PKG + "application.impl.QueryVidServiceImpl");
        SERVICE_MAP.put(IBlackListService.class, PKG + "domain.service.impl.blacklist.BlackListServiceImpl");
        SERVICE_MAP.put(IPersonInfoService.class, PKG + "domain.service.impl.apply.PersonInfoServiceImpl");
        SERVICE_MAP.put(IQuitStaffService.class, PKG + "domain.service.impl.quit.QuitStaffServiceImpl");
        SERVICE_MAP.put(IQuitFileInfoDrawService.class, PKG + "domain.service.impl.quitfileinfo.QuitFileInfoDrawServiceImpl");
    }

    /**
     * Double-checked lookup: the unlocked get serves the usual case, and the second get under the
     * lock keeps two threads from each creating an instance. Example: two threads ask for
     * IQueryVidService at once and both miss; one enters the lock, creates QueryVidServiceImpl and
     * stores it, and the other then finds it on the second get and returns the same object.
     */
    public static <T> T getService(Class<T> serviceClass) {
        Object service = INSTANCES.get(serviceClass);
        if (service == null) {
            // An implementation may ask for other services while it is being created, so the lock
            // is reentrant and the cache is filled with put rather than computeIfAbsent.
            synchronized (ServiceFactory.class) {
                service = INSTANCES.get(serviceClass);
                if (service == null) {
                    service = newInstance(serviceClass);
                    INSTANCES.put(serviceClass, service);
                }
            }
        }
        // The cast throws ClassCastException when the registered class does not implement the
        // requested interface.
        return serviceClass.cast(service);
    }

    private static Object newInstance(Class<?> serviceClass) {
        String implName = SERVICE_MAP.get(serviceClass);
        if (implName == null) {
            throw new IllegalArgumentException("no implementation registered for " + serviceClass.getName());
        }
        try {
            // Needs an accessible no-argument constructor on each implementation class.
            return Class.forName(implName).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            // Any reflective failure is wrapped with the class name, including a missing class, a
            // missing constructor or a constructor that throws; nothing is cached then, so the
            // next request tries again.
            throw new IllegalStateException("cannot create " + implName, e);
        }
    }
}
