// Stand-in for the base module's TaxcMainConstant: only what the project calls, written from its callers.
// Tax-type codes of a taxpayer's tax-main record (tctb_tax_main categoryentryentity.taxtype).
package kd.taxc.bdtaxr.common.constant.tctb;

public final class TaxcMainConstant {
    /** Corporate income tax; the project's own code for it is "qysds" (DeclareEntryService.QYSDS). */
    public static final String TAXTYPE_QYSDS = "qysds";

    private TaxcMainConstant() {
    }
}
