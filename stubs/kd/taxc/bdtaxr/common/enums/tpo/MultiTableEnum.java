// Stand-in for the base module's MultiTableEnum (tpo package): only what the project calls, written from its callers.
// The same declaration models as kd.taxc.bdtaxr.common.enums.MultiTableEnum; getModel() is the model
// number (tpo_model.number), which the project does not name: it is the constant's own name there too.
package kd.taxc.bdtaxr.common.enums.tpo;

public enum MultiTableEnum {
    TSCOO1,
    TSD001;

    public String getModel() {
        return kd.taxc.bdtaxr.common.enums.MultiTableEnum.valueOf(name()).getModel();
    }
}
