// Stand-in for the base module's ExpandDirectionEnum: only what the project calls, written from its callers.
// The way a dynamic row block grows. The project only uses BOTTOM, as the default of
// TemplateDynamicRowVo; the code is the constant's name in lower case.
package kd.taxc.bdtaxr.common.enums.tpo;

public enum ExpandDirectionEnum {
    BOTTOM("bottom");

    private final String direction;

    ExpandDirectionEnum(String direction) {
        this.direction = direction;
    }

    public String getDirection() {
        return direction;
    }
}
