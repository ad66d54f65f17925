package kd.bos.db;

/** Stand-in for the platform's database route: every route reaches the one H2 database. */
public class DBRoute {

    public DBRoute(String routeKey) {
    }

    public static DBRoute of(String routeKey) {
        return new DBRoute(routeKey);
    }
}
