// Stand-in for the base module's TemplateConfigMapEnum: only what the project calls, written from its callers.
// The kinds of per-cell template configuration kept beside a spread (merge, hide, summary, tip);
// getType() is the key of each kind in the configuration map. The keys are not in the project:
// each key is the constant's name in lower case.
package kd.taxc.bdtaxr.common.enums;

public enum TemplateConfigMapEnum {
    CELLMERGE("cellmerge"),
    CELLHIDE("cellhide"),
    CELLSUMMARY("cellsummary"),
    CELLTIP("celltip");

    private final String type;

    TemplateConfigMapEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
