// Stand-in for the host's DBRoute: names the database a statement goes to. This host has one
// database for raw SQL (host.H2), so every route leads there.
package kd.bos.db;

public class DBRoute {
    /** The route of the metadata database. */
    public static final DBRoute meta = new DBRoute("meta");

    private final String routeKey;

    private DBRoute(String routeKey) {
        this.routeKey = routeKey;
    }

    public static DBRoute of(String routeKey) {
        return new DBRoute(routeKey);
    }

    public String getRouteKey() {
        return routeKey;
    }
}
