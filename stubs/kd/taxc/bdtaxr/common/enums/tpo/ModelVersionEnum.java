// Stand-in for the base module's ModelVersionEnum: only what the project calls, written from its callers.
// Declaration model versions. The project maps the route-config version "3.0" to MODEL3 and anything
// else to MODEL2 (MultiDeclareMainService), so the versions are "2.0" and "3.0".
package kd.taxc.bdtaxr.common.enums.tpo;

public enum ModelVersionEnum {
    MODEL2("2.0"),
    MODEL3("3.0");

    private final String version;

    ModelVersionEnum(String version) {
        this.version = version;
    }

    public String getVersion() {
        return version;
    }
}
