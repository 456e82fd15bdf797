// Stand-in for the platform's request context: who is working, in which org and tenant.
package kd.bos.context;

public class RequestContext {
    private static RequestContext current = new RequestContext();
    private static final ThreadLocal<RequestContext> THREAD = new ThreadLocal<>();

    private String userId = "1";
    private long orgId = 1L;
    private String tenantId = "local";
    private String globalSessionId = "session-local";
    private String clientFullContextPath = "http://127.0.0.1:8080/ierp/";
    private Lang lang = Lang.zh_CN;

    public enum Lang {
        zh_CN
    }

    public static RequestContext get() {
        RequestContext context = THREAD.get();
        return context != null ? context : current;
    }

    /** Sets the context of this process; a thread's own context, when set, comes first. */
    public static void set(RequestContext context) {
        current = context;
    }

    /** Sets or clears (null) the context of the current thread only. */
    public static void setThreadContext(RequestContext context) {
        THREAD.set(context);
    }

    public RequestContext copy() {
        RequestContext copy = new RequestContext();
        copy.userId = userId;
        copy.orgId = orgId;
        copy.tenantId = tenantId;
        copy.globalSessionId = globalSessionId;
        copy.clientFullContextPath = clientFullContextPath;
        copy.lang = lang;
        return copy;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public long getCurrUserId() {
        return Long.parseLong(userId);
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public String getGlobalSessionId() {
        return globalSessionId;
    }

    public String getClientFullContextPath() {
        return clientFullContextPath;
    }

    public Lang getLang() {
        return lang;
    }
}
