/*
 * One static context serves every caller, with ids starting at zero.
 */
package kd.bos.context;

/** Stand-in for the platform's request context: the current user, org and trace id. */
public class RequestContext {
    private static RequestContext current = new RequestContext();
    private long userId;
    private long orgId;
    private final String traceId = Long.toHexString(System.nanoTime());

    public static RequestContext get() {
        return current;
    }

    public static RequestContext getOrCreate() {
        return current;
    }

    public long getCurrUserId() {
        return userId;
    }

    public String getUserId() {
        return String.valueOf(userId);
    }

    public void setCurrUserId(long userId) {
        this.userId = userId;
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public String getTraceId() {
        return traceId;
    }
}
