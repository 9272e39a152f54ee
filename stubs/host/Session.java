// The stand-in host's session settings (no host API name): who the current user is, the org they
// work in and their language. RequestContext and UserServiceHelper read them from here.
// (Permissions are not settings of the session: they are rows of the store, see the base
// module's PermissionUtils.)
//
// Each setting starts from a system property and can be changed by the setters:
//   host.user      current user id (long)               -- no default: reading it unset throws
//   host.org       current org id (long)                -- no default: reading it unset throws
//   host.lang      language code, e.g. zh_CN or en_US    -- zh_CN when not set
package host;

import kd.bos.lang.Lang;

/**
 * Values are read once at class load into static volatile fields; a blank property counts as
 * unset, a non-numeric one fails class loading, and the setters change the value JVM-wide.
 */
public final class Session {
    private static volatile Long userId = longProperty("host.user");
    private static volatile Long orgId = longProperty("host.org");
    private static volatile Lang lang = Lang.valueOf(System.getProperty("host.lang", "zh_CN").trim());

    private Session() {
    }

    public static long userId() {
        Long id = userId;
        if (id == null) {
            throw new IllegalStateException("No current user: set -Dhost.user=ID or call host.Session.setUserId");
        }
        return id;
    }

    public static void setUserId(long id) {
        userId = id;
    }

    public static long orgId() {
        Long id = orgId;
        if (id == null) {
            throw new IllegalStateException("No current org: set -Dhost.org=ID or call host.Session.setOrgId");
        }
        return id;
    }

    public static void setOrgId(long id) {
        orgId = id;
    }

    public static Lang lang() {
        return lang;
    }

    public static void setLang(Lang value) {
        lang = value;
    }

    private static Long longProperty(String name) {
        String value = System.getProperty(name);
        return value == null || value.trim().isEmpty() ? null : Long.valueOf(value.trim());
    }
}
