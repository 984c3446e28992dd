/* Stand-in for the platform's IShareTaskService: SDK extension point handling shared quit tasks; no extension by default. */
package kd.sdk.hr.htm.business.handle;

import java.util.List;

public interface IShareTaskService {

    void dealShareTask(String type, String param, List<Long> billIds);
}
