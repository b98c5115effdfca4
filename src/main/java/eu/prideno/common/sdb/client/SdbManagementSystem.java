/*
 * Lists the supported database systems, each with its own system-property prefix,
 * environment-variable prefix and default port, and each building its client through getInstance.
 * The getDefault methods resolve connection settings from a system property first, then an
 * environment variable, then a fixed fallback.
 */
package eu.prideno.common.sdb.client;

import java.io.IOException;

/**
 * Database management systems a connection can use. Default host, port, user and password come
 * from system properties (prefix.host, prefix.port, prefix.user, prefix.password), else from the
 * environment, else localhost and the system's port.
 */
public enum SdbManagementSystem {
    Sdb("sdb", "SDB", 4646) {
        @Override
        public SdbClient getInstance(String host, Integer port, String user, String password, String clientName) throws IOException {
            // Only host, port and user reach this client; the password and client name are not
            // passed on.
            return new SdbClientSdbImpl(host, port, user);
        }
    },
    Postgres("db", "PG", 5432) {
        @Override
        public SdbClient getInstance(String host, Integer port, String user, String password, String clientName) throws IOException {
            return new SdbClientPostgresImpl(host, port, user, password, clientName);
        }
    };

    private final String propertyPrefix;
    private final String envPrefix;
    private final int port;

    SdbManagementSystem(String propertyPrefix, String envPrefix, int port) {
        this.propertyPrefix = propertyPrefix;
        this.envPrefix = envPrefix;
        this.port = port;
    }

    public abstract SdbClient getInstance(String host, Integer port, String user, String password, String clientName) throws IOException;

    /**
     * Empty values count as unset. The variable name has no separator, so Postgres's host is
     * looked up as property db.host, then variable PGHOST.
     */
    private String setting(String name, String defaultValue) {
        String value = System.getProperty(propertyPrefix + "." + name);
        if (value == null || value.isEmpty())
            value = System.getenv(envPrefix + name.toUpperCase());
        return value == null || value.isEmpty() ? defaultValue : value;
    }

    public String getDefaultHost() {
        return setting("host", "localhost");
    }

    public Integer getDefaultPort() {
        // The port falls back to the enum's own number, so Sdb gives 4646 when nothing is set; a
        // non-numeric setting makes Integer.valueOf throw NumberFormatException.
        return Integer.valueOf(setting("port", "" + port));
    }

    public String getDefaultUsername() {
        return setting("user", null);
    }

    public String getDefaultPassword() {
        return setting("password", null);
    }
}
