// Stand-in for the base module's DeclareReportStyleCalculateFactory: only what the project calls, written from its callers.
// Finds the DeclareReportStyleCalculateService extension of a template type. Extensions come from the
// tax apps that file a declaration type; neither this project nor the base module ships one, so
// there is none for any type (callers check for null).
package kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportcalculate;

import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportcalculate.service.DeclareReportStyleCalculateService;

public final class DeclareReportStyleCalculateFactory {
    private DeclareReportStyleCalculateFactory() {
    }

    /** The extension for templateType; null when none is installed. */
    public static DeclareReportStyleCalculateService createHandler(String templateType) {
        return null;
    }
}
