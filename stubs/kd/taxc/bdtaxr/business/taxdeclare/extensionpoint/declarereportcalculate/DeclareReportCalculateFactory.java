// Stand-in for the base module's DeclareReportCalculateFactory: only what the project calls, written from its callers.
// Finds the DeclareReportCalculateService extension of a template type. Extensions come from the tax
// apps that file a declaration type; neither this project nor the base module ships one, so there is
// none for any type (callers check for null).
package kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportcalculate;

import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportcalculate.service.DeclareReportCalculateService;

public final class DeclareReportCalculateFactory {
    private DeclareReportCalculateFactory() {
    }

    /** The extension for templateType; null when none is installed. */
    public static DeclareReportCalculateService createHandler(String templateType) {
        return null;
    }
}
