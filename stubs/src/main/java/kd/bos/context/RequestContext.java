/* Stand-in for the platform's RequestContext: one process-wide context (same on every thread)
   holding the current user, set by the host, and a fixed trace id. */
package kd.bos.context;

import java.util.UUID;

public final class RequestContext {

    private static final RequestContext CONTEXT = new RequestContext();

    private final String traceId = UUID.randomUUID().toString();

    private volatile long currUserId;

    private RequestContext() {
    }

    public static RequestContext get() {
        return CONTEXT;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    /** Host side: sets the current user. */
    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
    }

    public String getTraceId() {
        return traceId;
    }
}
