// Stand-in for the host's RequestContext: the current user, org and language of the request.
// The values come from host.Session (system properties host.user / host.org / host.lang, or its
// setters).
package kd.bos.context;

import host.Session;
import kd.bos.lang.Lang;

public class RequestContext {
    private static final RequestContext CURRENT = new RequestContext();

    private RequestContext() {
    }

    public static RequestContext get() {
        return CURRENT;
    }

    public long getCurrUserId() {
        return Session.userId();
    }

    /** The current user id as text. */
    public String getUserId() {
        return String.valueOf(Session.userId());
    }

    public long getOrgId() {
        return Session.orgId();
    }

    public Lang getLang() {
        return Session.lang();
    }
}
