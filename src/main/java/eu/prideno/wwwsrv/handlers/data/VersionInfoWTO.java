/*
 * Immutable holder of a name, version, Java and OS string, set once in the constructor and exposed
 * only through getters.
 */
package eu.prideno.wwwsrv.handlers.data;

public class VersionInfoWTO {
    private final String name;
    private final String version;
    private final String java;
    private final String os;

    /**
     * Stores the four values as given, without checks, so null values are kept.
     */
    public VersionInfoWTO(String name, String version, String java, String os) {
        this.name = name;
        this.version = version;
        this.java = java;
        this.os = os;
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public String getJava() {
        return java;
    }

    public String getOs() {
        return os;
    }
}
