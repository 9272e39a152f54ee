// The stand-in host's raw-SQL database (no host API name): one in-memory H2 database, reached only
// through JDBC (the driver is a run-time dependency), created on first use from the class path
// resource schema.sql (else src/main/resources/schema.sql, as EntityMeta.read finds resources); the
// one connection stays open for the run. Every DBRoute leads here. The system property
// host.h2.mode picks H2's compatibility MODE (default: H2's own; e.g. MySQL or Oracle).
package host;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;


public final class H2 {
    private static Connection connection;

    private H2() {
    }

    /** The one connection (auto-commit), the database created on the first call. */
    public static synchronized Connection connection() throws SQLException {
        if (connection == null || connection.isClosed()) {
            String mode = System.getProperty("host.h2.mode", "").trim();
            String url = "jdbc:h2:mem:tpo;DB_CLOSE_DELAY=-1" + (mode.isEmpty() ? "" : ";MODE=" + mode);
            Connection c = DriverManager.getConnection(url, "sa", "");
            runScript(c, readSchema());
            connection = c;
        }
        return connection;
    }

    /** Empties the database back to the tables of schema.sql (a fresh start within one run). */
    public static synchronized void reset() throws SQLException {
        if (connection != null && !connection.isClosed()) {
            try (Statement st = connection.createStatement()) {
                st.execute("DROP ALL OBJECTS");
            }
            runScript(connection, readSchema());
        }
    }

    /** schema.sql from the class path, else from the resources directory (as EntityMeta.read finds it). */
    private static String readSchema() {
        String schema = EntityMeta.read("schema.sql");
        if (schema == null) {
            throw new IllegalStateException("schema.sql not found");
        }
        return schema;
    }

    /** Runs statements separated by ";" at line ends; lines starting with "--" are comments. */
    private static void runScript(Connection c, String script) throws SQLException {
        StringBuilder statement = new StringBuilder();
        try (Statement st = c.createStatement()) {
            for (String line : script.split("\r?\n")) {
                String trimmed = line.trim();
                if (trimmed.isEmpty() || trimmed.startsWith("--")) {
                    continue;
                }
                statement.append(line).append('\n');
                if (trimmed.endsWith(";")) {
                    st.execute(statement.toString().trim().replaceAll(";$", ""));
                    statement.setLength(0);
                }
            }
            if (statement.toString().trim().length() > 0) {
                st.execute(statement.toString().trim());
            }
        }
    }
}
